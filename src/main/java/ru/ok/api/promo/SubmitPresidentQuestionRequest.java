/*
 * Builds a promo.submitPresidentQuestion request from the sender's name, phone, optional location
 * and either a question text or a video id. Callers go through the two static factories, each of
 * which fills one of text and videoId and leaves the other null. fillParams sends text when it is
 * non-empty and otherwise falls back to the video id, so a request carries exactly one of TEXT and
 * VIDEO_ID.
 */
package ru.ok.api.promo;

import android.text.TextUtils;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class SubmitPresidentQuestionRequest extends BaseRequest {

    private final String firstName;

    private final String lastName;

    private final String middleName;

    private final String phone;

    private final String locationId;

    private String text;

    private String videoId;

    /**
     * Private, so the only ways in are withText and withVideo, which fix which of text and videoId
     * is null.
     */
    private SubmitPresidentQuestionRequest(String firstName,
                                           String lastName,
                                           String middleName,
                                           String phone,
                                           String locationId,
                                           String text,
                                           String videoId) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.phone = phone;
        this.locationId = locationId;
        this.text = text;
        this.videoId = videoId;
    }

    /**
     * Text variant: videoId stays null, so fillParams takes the TEXT branch as long as text is
     * non-empty.
     */
    public static SubmitPresidentQuestionRequest withText(String firstName,
                                                          String lastName,
                                                          String middleName,
                                                          String phone,
                                                          String locationId,
                                                          String text) {
        return new SubmitPresidentQuestionRequest(
                firstName,
                lastName,
                middleName,
                phone,
                locationId,
                text,
                null);
    }

    /**
     * Video variant: text is null, so TextUtils.isEmpty(text) is true and fillParams sends
     * VIDEO_ID.
     */
    public static SubmitPresidentQuestionRequest withVideo(String firstName,
                                                           String lastName,
                                                           String middleName,
                                                           String phone,
                                                           String locationId,
                                                           String videoId) {
        return new SubmitPresidentQuestionRequest(
                firstName,
                lastName,
                middleName,
                phone,
                locationId,
                null,
                videoId);
    }

    @Override
    public void fillParams(RequestBuilder<?> params) {
        // First and last name and phone are always sent; the middle name, like the location, only when given.
        params.putString(ApiParam.FIRST_NAME, firstName)
                .putString(ApiParam.LAST_NAME, lastName)
                .putString(ApiParam.PHONE, phone);
        if (!TextUtils.isEmpty(middleName)) {
            params.putString(ApiParam.MIDDLE_NAME, middleName);
        }
        if (!TextUtils.isEmpty(locationId)) {
            params.putString(ApiParam.LOCATION_ID, locationId);
        }
        // The choice keys on text alone, so withText with an empty string reaches the else branch
        // and puts the null videoId under VIDEO_ID instead of sending TEXT.
        if (!TextUtils.isEmpty(text)) {
            params.putString(ApiParam.TEXT, text);
        } else {
            params.putString(ApiParam.VIDEO_ID, videoId);
        }
    }

    @Override
    public String getMethod() {
        return "promo.submitPresidentQuestion";
    }
}
