/*
 * Merges providers from a new parse into an existing provider list.
 */
package com.valdanix.ibb.medicare.parsers;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.util.Utils;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Medicare twin of hp.parsers.MedicareParserProviders.
 */
public class MedicareParserProviders
{
	private Api api;
	private MedicareParserUtils mMedicareParserUtils;
	private List<String> unprocessedClaims;
	private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
	private Utils utils;

	public MedicareParserProviders(Api api,
	                               MedicareParserUtils mMedicareParserUtils,
	                               Utils utils)
	{
		this.mMedicareParserUtils = mMedicareParserUtils;
		this.api = api;
		this.utils = utils;
	}

	/**
	 * Self-entered providers, with the source compared ignoring case, are always appended to
	 * oldProviders as Gson clones, even when an equal entry exists, so repeated calls add them
	 * again. Any other provider that equals an existing one passes its annotated fields to it; one
	 * with no match is not added. newProviders itself is never modified.
	 */
	public void updateAnnotations(List<Provider> newProviders, List<Provider> oldProviders)
	{
		for(Provider provider : newProviders)
		{
			if (provider.getSource().equalsIgnoreCase("SelfEntered"))
				oldProviders.add(provider.clone(api.getGson()));
			else
			{
				if (oldProviders.contains(provider))
				{
					Provider oldProvider = oldProviders.get(oldProviders
							.indexOf(provider));
					oldProvider.copyAnnotatedFieldsOnlyFrom(provider);
				}
			}
		}
	}
}
