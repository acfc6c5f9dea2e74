/*
 * Posts an error report for one news entry and returns the server's raw response body as text.
 */
package se.velrivik.forzanews.remote.requests;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.util.Locale;

import se.velrivik.forzanews.misc.AppConstants;
import se.velrivik.forzanews.remote.ErrorReportingTypes;
import se.velrivik.forzanews.remote.TextContent;

public class ReportErrorRequest extends com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest<String>
{
	private ErrorReportingTypes type;
	private Long entryId;
	/**
	 * Example: entry 42 reported as DUPLICATE posts report[type]=duplicate to the base URL plus
	 * entries/42/reports.
	 */
	private static String reportsUriPattern = "entries/%d/reports";
	private static String reportBodyFormat = "report[type]=%s";

	public ReportErrorRequest(ErrorReportingTypes type, Long entryId)
	{
		super(String.class);
		this.type = type;
		this.entryId = entryId;

	}

	public static String getUri()
	{
		return AppConstants.getApiBaseUrl() + reportsUriPattern;
	}

	@Override
	public String loadDataFromNetwork() throws IOException
	{
		return postReport();
	}

	public String postReport() throws IOException
	{
		TextContent textContent = new TextContent(String.format(Locale.US, reportBodyFormat, type.getServerName()));
		// Both formats use Locale.US, so the entry id's digits do not depend on the device locale.
		HttpRequest request = getHttpRequestFactory().buildPostRequest(new com.google.api.client.http.GenericUrl(String.format(Locale.US, getUri(), entryId)), textContent);
		request.setParser(new com.google.api.client.json.gson.GsonFactory().createJsonObjectParser());
		HttpResponse httpResponse = request.execute();
		return httpResponse.parseAsString();
	}
}
