/*
 * Parses a server "ERROR" reply carrying an error code string and a human-readable text, and keeps
 * the reply's own seq. Missing text fields become empty strings, and a missing seq becomes 0.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public final class ErrorMessage extends SystemMessage {

    public final String error;
    public final String message;

    public ErrorMessage(int seq, String error, String message) {
        super("ERROR", seq);
        this.error = error;
        this.message = message;
    }

    public static ErrorMessage fromJson(JSONObject json) {
        int seq = json.optInt("seq");
        String error = json.optString("error");
        String message = json.optString("message");
        return new ErrorMessage(seq, error, message);
    }

    @Override
    public String toString() {
        return "WMessageError{" +
                "seq=" + seq + "'" +
                "error='" + error + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
