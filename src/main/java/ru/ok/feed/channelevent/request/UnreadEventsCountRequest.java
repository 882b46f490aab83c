/*
 * Builds a feedback.getUnreadEventsCount call whose only parameter is the ok_live pattern, sent
 * under the PATTERNS key rather than the PATTERNSET key that FeedEventsRequest uses.
 */
package ru.ok.feed.channelevent.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

/**
 * Get count of unread feedback events
 * @see {@link FeedEventsRequest}
 */
public class UnreadEventsCountRequest extends BaseRequest {
    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.PATTERNS, "ok_live");
    }

    @Override
    public String getMethod() {
        return "feedback.getUnreadEventsCount";
    }
}
