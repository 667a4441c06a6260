package com.zalrotia.ar.helpers;

/**
 * The right triangle on screen between a line's start point A and end point B: the line AB is its
 * side c, the right angle lies under A, level with B. Alpha is the angle at A, betta the angle at B
 * (degrees), and the direction tells where A lies from B.
 */
public class Triangle {

    public enum Direction {
        TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT
    }

    private final float ax, ay;
    private final float alpha, betta;
    private final double lengthSideC;
    private final Direction direction;

    public Triangle(float ax, float ay, float bx, float by) {
        this.ax = ax;
        this.ay = ay;
        float dx = bx - ax, dy = by - ay;
        lengthSideC = Math.hypot(dx, dy);
        alpha = (float) Math.toDegrees(Math.atan2(Math.abs(dx), Math.abs(dy)));
        betta = 90 - alpha;
        if (dy >= 0) {
            direction = dx >= 0 ? Direction.TOP_LEFT : Direction.TOP_RIGHT;
        } else {
            direction = dx >= 0 ? Direction.BOTTOM_LEFT : Direction.BOTTOM_RIGHT;
        }
    }

    public Direction getDirection() {
        return direction;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getBetta() {
        return betta;
    }

    public float getAx() {
        return ax;
    }

    public float getAy() {
        return ay;
    }

    public double getLengthSideC() {
        return lengthSideC;
    }
}
