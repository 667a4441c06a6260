// Stand-in for Sceneform's TransformationSystem (com.google.ar.sceneform.ux, a renderer no
// registry serves): only passed through as a type here.
package com.google.ar.sceneform.ux;

public class TransformationSystem {
}
