/*
 * Request for the search.cities method; fillParams puts the query string and a fixed locale of
 * "ru" into the builder.
 */
package ru.ok.search;

import ru.ok.video.params.VideoParam;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class CitiesSearchRequest extends BaseRequest {

    private final String query;

    public CitiesSearchRequest(String query) {
        this.query = query;
    }

    @Override
    public String getMethod() {
        return "search.cities";
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(VideoParam.QUERY, query);
        // The locale is fixed here and does not follow any device setting.
        builder.putString(VideoParam.LOCALE, "ru");
    }
}
