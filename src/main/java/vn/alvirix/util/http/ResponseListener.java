package vn.alvirix.util.http;

/**
 * Receives a request's outcome, tagged by eventType, with the HTTP status code on both success and
 * error.
 */
public interface ResponseListener {

	/**
	 * @param eventType
	 *            - mã sự kiện
	 * @param httpCode
	 *            - mã trả về của http
	 * @param response
	 *            - dữ liệu trả về từ đường link http
	 */
	public void onEvent(final int eventType, final int httpCode, final String response);
	
	/**
	 * @param eventType
	 *            - mã sự kiện
	 * @param httpCode
	 *            - mã trả về của http
	 * @param errorMsg
	 *            - mã lỗi
	 */
	public void onError(final int eventType, final int httpCode, final String errorMsg);
}
