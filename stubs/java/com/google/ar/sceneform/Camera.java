// Stand-in for Sceneform's Camera node (com.google.ar.sceneform, a renderer no registry serves):
// only passed through as a type here.
package com.google.ar.sceneform;

public class Camera {
}
