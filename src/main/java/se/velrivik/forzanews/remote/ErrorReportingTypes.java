/*
 * Maps each report category to the value ReportErrorRequest sends in the report[type] field.
 */
package se.velrivik.forzanews.remote;

public enum ErrorReportingTypes
{
	DUPLICATE("duplicate"),
	WRONG_TEAM("wrong_team"),
	BAD_QUALITY("bad_quality");
	private String serverName;

	ErrorReportingTypes(String serverName)
	{
		this.serverName = serverName;
	}

	public String getServerName()
	{
		return serverName;
	}
}
