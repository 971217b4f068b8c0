/*
 * Maps the numeric error codes used by the media layer to a short reason string. It also offers
 * lookup from a number back to its constant and a readable toString. Each constant pairs a reason
 * with an int, and lookup compares only the int, so if two constants shared a value, the first
 * declared would win. UNKNOWN_ERROR doubles as the fallback for unmatched numbers.
 */
package cn.rongcloud.rtc.media.http;

public enum RTCErrorCode {
    /**
     * -1 is also what valueOf(int) falls back to, so a caller cannot tell an explicit -1 from an
     * unrecognised code.
     */
    UNKNOWN_ERROR("unKnow_error", -1),
    RongRTCTokenError("token error", 0),
    RongRTCCodeIMError("IM error", 1),
    RongRTCCodeHttpError("http error", 2),
    RongRTCCodeJoinRoomError("join room error", 4000),
    RongRTCCodeNotInRoom("user not in room", 40001),
    RongRTCCodeInternalError("server internal Error", 40002),
    RongRTCCodeNoMatchedRoom("no matched room", 40003),
    RongRTCCodeInvalidUserId("id invalid", 40004),
    RongRTCCodeJoinRepeatedRoom("join same rooms", 40005),
    RongRTCCodeJoinPermissionDeny("RongRTCCodeJoinPermissionDeny", 40006),
    RongRTCCodeInitError("init error", 50000),
    RongRTCCodeParameterError("parameter error", 50001),
    RongRTCCodeRoomNotExist("room not exist", 50002),
    RongRTCCodeRoomNumberTooLong("RongRTCCodeRoomNumberTooLong", 50003),
    RongRTCCodeRoomNumberHasIllegalCharacter("RongRTCCodeRoomNumberHasIllegalCharacter", 50004),
    RongRTCCodeSubscribeNotExistUserError("RongRTCCodeSubscribeNotExistUserError", 50010),
    RongRTCCodeSubscribeUserNotExistResourceError("RongRTCCodeSubscribeUserNotExistResourceError", 50011),
    RongRTCCodeHasSubscribedResourceError("RongRTCCodeHasSubscribedResourceError", 50012),
    RongRTCCodeUnSubscribedNotExistResourceError("RongRTCCodeUnSubscribedNotExistResourceError", 50013),
    RongRTCCodePublishExistStream("RongRTCCodePublishExistStream", 50020),
    RongRTCCodeUnpublishUnexistStream("RongRTCCodeUnpublishUnexistStream", 50021),


    /**
     * Codes sit in numeric blocks, such as 50030 to 50037 here and 50060 onward below. valueOf
     * matches exact values only, so 50038 maps to UNKNOWN_ERROR.
     */
    RongRTCCodeHttpCanceled("RongRTCCodeHttpCanceled",50030),
    RongRTCCodeIllegalRoomOrRTCParams("RongRTCCodeIllegalRoomOrRTCParams",50031),
    RongRTCCodeNegotiateError("RongRTCCodeNegotiateError",50032),
    RongRTCCodeHttpRequestError("RongRTCCodeHttpRequestError",50033),
    RongRTCCodeSignalRequestError("RongRTCCodeSignalRequestError",50034),
    RongRTCCodeSignalServerDisconnect("RongRTCCodeSignalServerDisconnect",50035),
    RongRTCCodeNetworkUnavailabel("RongRTCCodeNetworkUnavailabel",50036),
    RongRTCCodeNoStreams("RongRTCCodeNoStreams",50037),
    RongRTCCodeCameraAccessError("RongRTCCodeCameraAccessError",50060),
    RongRTCCodeGetCameraCharacteristicsError("GetCameraCharacteristicsError",50061),
    RongRTCCodeAudioRecordInitError("AudioRecordInitError",50062),
    RongRTCCodeAudioRecordStartError("AudioRecordStartError",50063),

    RongRTCCodeAudioRecordError("AudioRecordError",50064),
    ;

    /**
     * Reason text is descriptive only; lookup by number uses value alone.
     */
    private String reason;
    private int value;

    RTCErrorCode(String reason, int value) {
        this.reason = reason;
        this.value = value;
    }


    public int getValue() {
        return this.value;
    }

    /**
     * Returns the reason given at declaration; for many constants it is just the constant's name
     * repeated.
     */
    public String gerReason() {
        return reason;
    }

    /**
     * Searches in declaration order and returns the constant whose value matches. This overloads
     * the enum's name-based valueOf(String). It never returns null: valueOf(50001) gives
     * RongRTCCodeParameterError, and valueOf(12345) gives UNKNOWN_ERROR.
     */
    public static RTCErrorCode valueOf(int value) {
        for (RTCErrorCode errorCode : values()) {
            if (errorCode.value == value) {
                return errorCode;
            }
        }
        return UNKNOWN_ERROR;
    }

    @Override
    public String toString() {
        // Example: RongRTCCodeHttpError prints as RTCErrorCode{code: 2, reason: 'http error'}.
        // Because this replaces the default name-only form, use name() to get the identifier that
        // valueOf(String) accepts.
        return "RTCErrorCode{code: " + this.value + ", reason: '" + this.reason + "'}";
    }
}
