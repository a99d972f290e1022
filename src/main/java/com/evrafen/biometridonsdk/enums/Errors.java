/*
 * Lists the errors the SDK hands to its callbacks, each with a string id from getId and an integer
 * code from getCode. The http tasks turn the id of the first entry in a response's errors array
 * into a constant through BiometridOn.getErrorType. They compare it with INVALID_API_TOKEN to
 * decide whether to refresh the token once. They report NO_INTERNET on an IOException and
 * INTERNAL_SERVER_ERROR on a JSONException.
 */
package com.evrafen.biometridonsdk.enums;

public enum  Errors {
    /**
     * Reported by the http tasks when executing the call or reading its body throws IOException,
     * which includes any of their 15-second connect, read or write timeouts.
     */
    NO_INTERNET {
        @Override
        public String getId() {
            return "NO_INTERNET";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    NOT_INITIALIZED {
        @Override
        public String getId() {
            return "NOT_INITIALIZED";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    CHECK_CURRENT_STEP {
        @Override
        public String getId() {
            return "CHECK_CURRENT_STEP";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    /**
     * One of five constants with a nonzero code; it shares 401 with INVALID_FLOW, so the code
     * alone does not tell the two apart.
     */
    INVALID_CREDENTIALS {
        @Override
        public String getId() {
            return "INVALID_CREDENTIALS";
        }

        @Override
        int getCode() {
            return 401;
        }
    },
    /**
     * Besides a server failure, CreateProcess and GetCurrentStep report this for any
     * JSONException: a body that is not JSON, or a required field such as type or socket.name that
     * is missing.
     */
    INTERNAL_SERVER_ERROR {
        @Override
        public String getId() {
            return "INTERNAL_SERVER_ERROR";
        }

        @Override
        int getCode() {
            return 500;
        }
    },
    INVALID_FLOW{
        @Override
        public String getId() {
            return "INVALID_FLOW";
        }

        @Override
        int getCode() {
            return 401;
        }
    },
    VALIDATION_ERROR{
        @Override
        public String getId() {
            return "VALIDATION_ERROR";
        }

        @Override
        int getCode() {
            return 422;
        }
    },
    /**
     * Its id is "PROCESS_ALREADY_IN_QUEUE", the same as the PROCESS_ALREADY_IN_QUEUE constant
     * below, and both have code 0, so id and code are identical for the two.
     */
    ALREADY_IN_QUEUE{
        @Override
        public String getId() {
            return "PROCESS_ALREADY_IN_QUEUE";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    /**
     * When this is the first error in a response, CreateProcess and GetCurrentStep refresh the
     * token and repeat the request once. A token that is refused again or can't be renewed is
     * reported with this error.
     */
    INVALID_API_TOKEN{
        @Override
        public String getId() {
            return "INVALID_API_TOKEN";
        }

        @Override
        int getCode() {
            return 412;
        }
    },

    /**
     * Like most constants here, the IDCARD_ errors carry code 0 and differ only by id.
     */
    IDCARD_VALIDATION_ERROR{
        @Override
        public String getId() {
            return "IDCARD_VALIDATION_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    IDCARD_EXCEPTION_ERROR{
        @Override
        public String getId() {
            return "IDCARD_EXCEPTION_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    IDCARD_VALIDATION_BACK_ERROR{
        @Override
        public String getId() {
            return "IDCARD_VALIDATION_BACK_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    IDCARD_VALIDATION_FRONT_ERROR {
        @Override
        public String getId() {
            return "IDCARD_VALIDATION_FRONT_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    IDCARD_STILL_PROCESSING {
        @Override
        public String getId() {
            return "IDCARD_STILL_PROCESSING";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    IDCARD_MISSING_FILES {
        @Override
        public String getId() {
            return "IDCARD_MISSING_FILES";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    SELFIE_MISSING_FILE {
        @Override
        public String getId() {
            return "SELFIE_MISSING_FILE";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    FILE_MISSING_FILE_FIELD {
        @Override
        public String getId() {
            return "FILE_MISSING_FILE_FIELD";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    VIDEO_ROOM_CREATE_ERROR {
        @Override
        public String getId() {
            return "VIDEO_ROOM_CREATE_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    VIDEO_ROOM_NOT_FOUND_ERROR {
        @Override
        public String getId() {
            return "VIDEO_ROOM_NOT_FOUND_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    VIDEO_ACTION_VALIDATION_ERROR {
        @Override
        public String getId() {
            return "VIDEO_ACTION_VALIDATION_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    OTP_MISSING_TOKEN {
        @Override
        public String getId() {
            return "OTP_MISSING_TOKEN";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    STEP_NOT_FOUND {
        @Override
        public String getId() {
            return "STEP_NOT_FOUND";
        }

        @Override
        int getCode() {
            return 0;
        }
    },
    PROCESS_NOT_FOUND_IN_QUEUE {
        @Override
        public String getId() {
            return "PROCESS_NOT_FOUND_IN_QUEUE";
        }

        @Override
        int getCode() {
            return 0;
        }

    },
    PROCESS_ALREADY_IN_QUEUE {
        @Override
        public String getId() {
            return "PROCESS_ALREADY_IN_QUEUE";
        }

        @Override
        int getCode() {
            return 0;
        }
    };
    /**
     * Returns the string that identifies the error; for every constant but ALREADY_IN_QUEUE it
     * equals name().
     */
    abstract public String getId();
    /**
     * Package-private, so only code in the enums package can call it. Nineteen constants return 0;
     * the other five return 401, 500, 422 or 412.
     */
    abstract int getCode();
}
