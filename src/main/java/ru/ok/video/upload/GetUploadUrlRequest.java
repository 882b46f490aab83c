/*
 * Builds a video.getUploadUrl API call from a file name and a file size, with an optional group id
 * set after construction through setGid. fillParams always sends the name and the size, and it
 * adds the group id only when one has been set.
 */
package ru.ok.video.upload;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

/**
 * Request for video upload url
 */
public class GetUploadUrlRequest extends BaseRequest {

    private final String fileName;
    private final long fileSize;
    private String gid;
    private Double latitude;
    private Double longitude;

    public GetUploadUrlRequest(String fileName, long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    /**
     * Must be called before fillParams to take effect, and passing null drops the group id again.
     */
    public void setGid(String gid) {
        this.gid = gid;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        // putString returns the builder, which lets the size be chained onto the same call, and
        // the size stays a long, so files over 2 GB fit.
        builder.putString(ApiParam.FILE_NAME, this.fileName).putLong(ApiParam.FILE_SIZE, fileSize);
        if (latitude != null && longitude != null) {
            builder.putDouble(ApiParam.LAT, latitude);
            builder.putDouble(ApiParam.LNG, longitude);
        }
        if (gid != null) {
            builder.putString(ApiParam.GID, gid);
        }
    }

    @Override
    public String getMethod() {
        return "video.getUploadUrl";
    }
}
