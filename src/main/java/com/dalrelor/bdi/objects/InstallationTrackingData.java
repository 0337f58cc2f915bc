/*
 * Carries per-installation identifiers and app version details, and stamps them onto outgoing
 * request URLs as query parameters. appendTrackingParametersQuery adds each parameter only when
 * the query does not already have it, so values the caller already set are kept. decorate plugs
 * this into the HttpUrl-based decorator interface by converting the URL to an Android Uri,
 * appending the parameters and parsing the result back.
 */
package com.dalrelor.bdi.objects;

import android.net.Uri;

import com.dalrelor.bdi.logic.AssociationManager;
import com.dalrelor.bdi.managers.PostmanPat;

import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;

public class InstallationTrackingData implements PostmanPat.UrlDecorator
{
	private final String installationId;
	private final UUID welderReference;
	private final Version appVersion;
	private final String appVersionBuild;
	private final long timeZoneOffset;
	
	public InstallationTrackingData(String installationId, UUID welderReference, Version appVersion, String appVersionBuild, long timeZoneOffset)
	{
		this.installationId = installationId;
		this.welderReference = welderReference;
		this.appVersion = appVersion;
		this.appVersionBuild = appVersionBuild;
		this.timeZoneOffset = timeZoneOffset;		
	}

	public String getInstallationId()
    {
    	return installationId;
    }
	
	public UUID getWelderReference()
    {
    	return welderReference;
    }
	
	public Version getAppVersion()
    {
    	return appVersion;
    }
	
	public String getAppVersionBuild()
	{
		return appVersionBuild;
	}
	
	public long getTimeZoneOffset()
    {
    	return timeZoneOffset;
    }
	
	/**
	 * Appends the installation tracking parameters to a Uri query
	 * @param builder the Uri builder to append to
	 * @return the same builder
	 */
	public Uri.Builder appendTrackingParametersQuery(Uri.Builder builder)
	{
		// The set of names is captured before anything is appended, so each check sees only the
		// parameters the caller supplied.
		Uri tempUri = builder.build();
		Set<String> queryParams = tempUri.getQueryParameterNames();
		
		// installid is skipped when it is null or empty, and welder is skipped when it is null.
		// All other parameters are added whenever they are absent.
		if (installationId != null && !installationId.isEmpty() && !queryParams.contains("installid")) {
			builder.appendQueryParameter("installid", installationId);
		}
		if (!queryParams.contains("app")) {
			builder.appendQueryParameter("app", Common.APP_NAME);
		}
		if (!queryParams.contains("appid")) {
			builder.appendQueryParameter("appid", AssociationManager.BDI_APP.toString());
		}
		if (!queryParams.contains("format")) {
			builder.appendQueryParameter("format", "Json");
		}
		if (!queryParams.contains("platform")) {
			builder.appendQueryParameter("platform", "Android");
		}
		if (welderReference != null && !queryParams.contains("welder")) {
			builder.appendQueryParameter("welder", welderReference.toString());
		}
		if (!queryParams.contains("version")) {
			// appVersion must be non-null here, because toString is called on it directly.
			builder.appendQueryParameter("version", appVersion.toString());
		}
		if (!queryParams.contains("versionBuild")) {
			builder.appendQueryParameter("versionBuild", appVersionBuild);
		}
		
		try {
			if (!queryParams.contains("timezoneoffset")) {
				builder.appendQueryParameter("timezoneoffset", String.valueOf(timeZoneOffset));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return builder;		
	}

	
	@Override
	public HttpUrl.Builder decorate(HttpUrl.Builder builder)
	{
		// Converts in this order: HttpUrl builder, string, Uri builder, parameters appended,
		// string, HttpUrl.
		HttpUrl url = HttpUrl.parse(appendTrackingParametersQuery(Uri.parse(builder.build().uri().toString()).buildUpon()).build().toString());
		// HttpUrl.parse returns null for a string it cannot parse. In that case the original
		// builder is returned without the tracking parameters.
		if (url == null) {
			return builder;
		}
		return url.newBuilder();
	}
}
