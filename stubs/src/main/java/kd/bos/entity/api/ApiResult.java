/* Stand-in for the host platform: the answer of a plug-in's default entry point, sent as JSON. */
package kd.bos.entity.api;

public class ApiResult {

    private Object data;
    private boolean success;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
