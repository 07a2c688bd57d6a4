/* Stand-in for the host platform: the interface of a web API plug-in that the host calls. */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    /** The plug-in's default entry point, called with the request body as a map. */
    ApiResult doCustomService(Map<String, Object> params);
}
