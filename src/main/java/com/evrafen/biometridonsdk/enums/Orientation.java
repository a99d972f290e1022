/*
 * Two orientations, Front and Back, whose getId gives the lowercase string "front" or "back".
 */
package com.evrafen.biometridonsdk.enums;

public enum Orientation {
    Front {
        @Override
        public String getId() {
            return "front";
        }
    },
    Back {
        @Override
        public String getId() {
            return "back";
        }
    };
    abstract public String getId();
}
