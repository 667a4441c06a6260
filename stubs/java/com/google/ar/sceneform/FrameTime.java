// Stand-in for Sceneform's FrameTime (com.google.ar.sceneform, a renderer no registry serves):
// only passed through as a type here.
package com.google.ar.sceneform;

public class FrameTime {
}
