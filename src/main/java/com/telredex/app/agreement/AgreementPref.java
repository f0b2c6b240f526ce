/*
 * Stores one boolean agreement flag in the private preference file named by KEY_PREF. The typed
 * methods go through the generic save and load, and those two act only on KEY_BOOL_AGREEMENT.
 */
package com.telredex.app.agreement;

import android.content.Context;
import android.content.SharedPreferences;

public class AgreementPref{

	public static final String KEY_PREF = "pref_agreement";
	public static final String KEY_BOOL_AGREEMENT = "pref_bool_agreement";
	
	public static boolean isNeedToAgreementPrivacy(Context context)
	{
		// An unset flag loads as false. Any other key would make load return null, and this cast
		// would then throw on unboxing.
		return (Boolean)load(context, KEY_BOOL_AGREEMENT);
	}

	public static void setAgreementPrivacy(Context context, boolean bSet)
	{
		save(context, KEY_BOOL_AGREEMENT, bSet);
	}
	
	public static void save(Context context, String key, Object obj)
	{
		SharedPreferences pref = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor pe = pref.edit();
		
		if (key.equals(KEY_BOOL_AGREEMENT))
		{
			boolean bNeed = (Boolean)obj;
			pe.putBoolean(key, bNeed);
		}
		
		// commit writes synchronously; with any other key it commits an empty edit.
		pe.commit();
	}
	
	public static Object load(Context context, String key)
	{
		SharedPreferences pref = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
		
		if (key.equals(KEY_BOOL_AGREEMENT))
		{
			boolean bNeed = pref.getBoolean(key, false);
			return bNeed;
		}
		
		return null;
	}
}
