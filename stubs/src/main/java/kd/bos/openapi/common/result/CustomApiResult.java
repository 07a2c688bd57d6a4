/* Stand-in for the host platform: the answer of a custom OpenAPI method, sent as JSON. */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    private T data;
    private String errorCode;
    private String message;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
