/*
 * Lists the five step kinds of a process, each with the name the server sends in a step's type
 * field and the socket events to listen to for it. CreateProcess and GetCurrentStep map the type
 * string to a constant with a switch over the same five names, and hand the constant to
 * OnPusher.initPusher.
 */
package com.evrafen.biometridonsdk.enums;

public enum StepType {
    /*
     * Form Step
     * */
    Form {
        @Override
        public String getName() {
            return "form";
        }

        @Override
        public String[] getEvents() {
            // Null rather than an empty array, as for Selfie and File, so callers of getEvents
            // must check for null before iterating.
            return null;
        }
    },
    /*
    * ID Card Step
    * */
    IdCard {
        @Override
        public String getName() {
            return "idcard";
        }

        @Override
        public String[] getEvents() {
            return new String[] {"idcard-processed"};
        }

    },
    /*
     * Selfie Step
     * */
    Selfie {
        @Override
        public String getName() {
            return "selfie";
        }

        @Override
        public String[] getEvents() {
            return null;
        }
    },
    /*
     * File Step
     * */
    File {
        @Override
        public String getName() {
            return "file";
        }

        @Override
        public String[] getEvents() {
            return null;
        }
    },
    /*
    * Video Step
    * */
    VideoConference {
        @Override
        public String getName() {
            return "videoconference";
        }
        @Override
        public String[] getEvents() {
            return new String[] {
                    "videoconference-token",
                    "videoconference-action"
            };
        }
    };
    /*
    * returns the step name
    * */
    abstract public String getName();
    /*
     * returns the Events to listen to using PUSHER
     * */
    abstract public String[] getEvents();
}
