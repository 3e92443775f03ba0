/*
 * Connects a Unity scene to a DMOAssetManager. The constructor builds the manager and registers
 * this object as both its manager delegate and its downloader delegate, so each server-list and
 * download event becomes a UnitySendMessage call to one named GameObject. Unity-facing methods
 * turn the server and local catalogs into JSON strings. They can also take an asset's JSON back,
 * find the matching server asset and add it to the local catalog. Assets go to JSON through
 * _getJSONObjectFromDMOAsset and are matched back by _getServerAsset using the same keys, so an
 * entry taken from getServerAssetCatalog can be passed to addAssetToLocalAssetCatalog.
 */
package com.evtetec.glendale.amps;

import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Bridge between Unity and the DMOAssetManager
public class AMPSBridge implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol{

	// FIELDS
	// Unity Receiver GameObject name
	private String mGameObjectName = null;
	/**
	 * Copied, JSON-escaped, into the tag field of every message sent to Unity.
	 */
	private String mTag;


	// The AMPS Asset Manager
	private DMOAssetManager mDMOAssetManager = null;  

	/**
	 * The arguments after tag go straight to the DMOAssetManager constructor; registering both
	 * delegates routes the manager's events to the callbacks below.
	 */
	public AMPSBridge(String objectName, String tag, String releaseAssetServerList, String assetServerListToUse, String localServerListPath, 
			String platform, String currentUserID, String currentLocale, String currentHDQuality)
	{
		mGameObjectName = objectName;
		mTag = tag;

		// Create a new AssetManager object
		mDMOAssetManager = new DMOAssetManager(releaseAssetServerList, assetServerListToUse, localServerListPath,
				platform, currentUserID, currentLocale, currentHDQuality);
		mDMOAssetManager.setDelegate(this);
		mDMOAssetManager.setDownloaderDelegate(this);
	}

	public DMOAssetManager getDMOAssetManager()
	{
		return mDMOAssetManager;
	}


	public void addAssetToLocalAssetCatalog(String assetData)
	{
		if(mDMOAssetManager != null)
		{
			// Matches the given JSON against the server catalog; JSON that fails to parse, or an
			// asset not in that catalog, gives null and is only logged.
			DMOAsset serverAsset = _getServerAsset(assetData);
			if(serverAsset != null)
			{
				String assetName = serverAsset.getAssetName();
				HashMap <String, DMOAsset> localMap = mDMOAssetManager.getCurrentLocalAssetCatalog();
				// check to see if the key is already in the map
				if(localMap.containsKey(assetName) != true)
				{
					// Stores the matched server asset object itself under its name, in the map the
					// manager returned.
					localMap.put(assetName, serverAsset);
				}
			}
			else
			{
				Log.e("AMPSBridge", "addAssetToLocalAssetCatalog: couldn't find server asset");
			}

		}
		else
			Log.e("AMPSBridge", "addAssetToLocalAssetCatalog: couldn't find instance");

	}

	/**
	 * Returns null when there is no manager or no local map; otherwise it returns a JSON object
	 * keyed by asset name, each value shaped by _getJSONObjectFromDMOAsset, e.g.
	 * {"a":{"assetName":"a",...}}.
	 */
	public String getCurrentLocalAssetCatalog()
	{
		String outString = null;
		if(mDMOAssetManager != null)
		{
			HashMap <String, DMOAsset> localMap = mDMOAssetManager.getCurrentLocalAssetCatalog();
			if(localMap != null)
			{
				HashMap <String, JSONObject> outMap = new HashMap<String, JSONObject>();
				for(Map.Entry<String, DMOAsset> entry : localMap.entrySet())
				{
					DMOAsset myAsset = entry.getValue();
					JSONObject myObject = _getJSONObjectFromDMOAsset(myAsset);
					outMap.put(entry.getKey(), myObject);
				}
				JSONObject jsonObject = new JSONObject(outMap);
				outString = jsonObject.toString();
			}
		}

		return outString;
	}

	/**
	 * Wraps the server catalog as {"assets":[...]} in list order; returns null when there is no
	 * manager or no list.
	 */
	public String getServerAssetCatalog()
	{
		String outString = null;
		if(mDMOAssetManager != null)
		{
			List<DMOAsset> assetVector = mDMOAssetManager.getServerAssetCatalog();
			if(assetVector != null)
			{
				JSONArray outArray = new JSONArray();
				for(DMOAsset asset : assetVector)
				{
					JSONObject jsonObject = _getJSONObjectFromDMOAsset(asset);
					outArray.put(jsonObject);
				}

				JSONObject assetArrayContainer = new JSONObject();
				try
				{
					assetArrayContainer.put("assets", outArray);
				}
				catch (Exception ex) 
				{
					Log.e("AMPSBridge", "getServerAssetCatalog: couldn't create JSON: " + ex.getMessage());
				}
				// Runs even if the put failed, which gives the string of an empty object.
				outString = assetArrayContainer.toString();
			}
		}

		return outString;
	}


	//******************************************************************
	// DMOAssetManagerDelegateProtocol implementation
	//******************************************************************

	@Override
	public void assetManagerServerListDidFinishLoading() {
		// Events with no asset or progress send a null paramString, which becomes an empty string,
		// and 0.0 as paramFloat.
		_sendMessageToGameObject("OnServerListLoaded", null, 0.0f, null);	

	}

	@Override
	public void assetManagerServerListDidFailWithError(Throwable throwable) {
		// Only the throwable's message is kept, and a null throwable reports Unknown error;
		// errorCode becomes -1 in _sendMessageToGameObject.
		Exception ex = null;
		if(throwable != null)
			ex = new Exception(throwable.getMessage());
		else
			ex = new Exception("Unknown error");

		_sendMessageToGameObject("OnServerListLoadFailed", null, 0.0f, ex);	
	}


	//******************************************************************
	// DMOAssetDownloaderDelegateProtocol implementation
	//******************************************************************

	// onAssetDownloadAllFinished
	@Override
	public void onAssetDownloadAllFinished() {
		_sendMessageToGameObject("OnAssetDownloadAllFinished", null, 0.0f, null);
		
	}

	// onAssetDownloadComplete
	@Override
	public void onAssetDownloadComplete(String assetName) {
		_sendMessageToGameObject("OnAssetDownloadComplete", assetName, 0.0f, null);	

	}
	
	// onAssetDownloadCancelled
	@Override
	public void onAssetDownloadCancelled(String assetName) {
		// The Unity method name is spelled with one l, unlike this callback's name;
		// UnitySendMessage finds the receiving method by this exact string.
		_sendMessageToGameObject("OnAssetDownloadCanceled", assetName, 0.0f, null);	
		
	}

	// onAssetDownloadStarted
	@Override
	public void onAssetDownloadStarted(String assetName) {
		_sendMessageToGameObject("OnAssetDownloadStarted", assetName, 0.0f, null);	

	}

	// onAssetDownloadFailed
	@Override
	public void onAssetDownloadFailed(String assetName, Exception exception) {
		_sendMessageToGameObject("OnAssetDownloadFailed", assetName, 0.0f, exception);	

	}

	// onAssetDownloadProgressUpdate
	@Override
	public void onAssetDownloadProgressUpdate(String assetName, float progress) {
		// progress is passed through unchanged as paramFloat, in whatever range the downloader
		// reports it.
		_sendMessageToGameObject("OnAssetDownloadProgressUpdate", assetName, progress, null);	

	}

	// onAssetDownloadTotalProgressUpdate
	@Override
	public void onAssetDownloadTotalProgressUpdate(float progress) {
		_sendMessageToGameObject("OnAssetDownloadTotalProgressUpdate", null, progress, null);	

	}


	// JSON Functionality

	//Get a json object from a DMOAsset
	private JSONObject _getJSONObjectFromDMOAsset(DMOAsset asset)
	{
		// Returns null for a null asset; if a put throws, the keys written before it remain and
		// the partly filled object is returned.
		JSONObject jsonObject = null;
		// wrap the asset into a JSON object
		if(asset != null)
		{
			// wrap the asset info inside of a JSON object
			jsonObject = new JSONObject();
			try
			{
				jsonObject.put("assetName", asset.getAssetName());
				jsonObject.put("assetFileName", asset.getFileName());
				// The enum goes out as 0 to 3 through _getIntFromDeploymentType so Unity gets a
				// plain number; _getServerAsset maps it back.
				jsonObject.put("deploymentType", _getIntFromDeploymentType(asset.getDeploymentType()));
				jsonObject.put("userAssetType", asset.getUserAssetType());
				jsonObject.put("assetVersion", asset.getAssetVersion());
				jsonObject.put("assetLocale", asset.getLocale());
				jsonObject.put("assetQuality", asset.getAssetQuality());
				jsonObject.put("isArchive", asset.isArchive());
				// isInstalled carries isDownloaded, and _getServerAsset compares it against
				// isDownloaded in the same way.
				jsonObject.put("isInstalled", asset.isDownloaded());
				jsonObject.put("isVerified", asset.isVerified());
				jsonObject.put("fileSizeCompressed", asset.getFileSizeOnServer());
				jsonObject.put("description", asset.description());
			}
			catch (Exception ex) 
			{
				Log.e("AMPSBridge", "_getServerAsset: couldn't create JSON: " + ex.getMessage());
			}
		}
		return jsonObject;
	}

	//Return the DMOAsset from the server asset catalog that matches a provided JSON string
	private DMOAsset _getServerAsset(String assetData)
	{
		JSONObject assetObject = null;
		try {
			// If parsing fails, assetObject stays null; the reads below then throw, are caught and
			// logged, and the lookup is skipped, so null is returned.
			assetObject = new JSONObject(assetData);
		} catch (Exception ex) {
			Log.e("AMPSBridge", "_getServerAsset: couldn't parse JSON: " + ex.getMessage());
		}

		// the members
		String name = null;
		String fileName = null;
		// These defaults stand in for any field that is not read. Reading stops at the first
		// missing or mistyped key, so later fields keep these values and usually stop any asset
		// from matching.
		DMOAsset.DMOAssetDeploymentType deploymentType = DMOAsset.DMOAssetDeploymentType.AssetTypeEmbedded;
		String userAssetType = null;
		String version= null;
		String assetLocale = null;
		String assetQuality = null;
		boolean isArchive = false;
		boolean isInstalled = false;
		boolean isVerified = false;
		int fileSizeCompressed = 0;
		String assetDescription = null;

		try
		{
			name = assetObject.getString("assetName");
			fileName = assetObject.getString("assetFileName");
			deploymentType = _getDeploymentTypeFromInt(assetObject.getInt("deploymentType"));
			userAssetType = assetObject.getString("userAssetType");
			version = assetObject.getString("assetVersion");
			assetLocale = assetObject.getString("assetLocale");
			assetQuality = assetObject.getString("assetQuality");
			isArchive = assetObject.getBoolean("isArchive");
			isInstalled = assetObject.getBoolean("isInstalled");
			isVerified = assetObject.getBoolean("isVerified");
			fileSizeCompressed = assetObject.getInt("fileSizeCompressed");
			assetDescription = assetObject.getString("description");
		}
		catch (Exception ex) 
		{
			Log.e("AMPSBridge", "_getServerAsset: couldn't read JSON: " + ex.getMessage());
		}


		if(assetObject != null)
		{
			// iterate through the server list to find the corresponding server asset
			List<DMOAsset> serverAssets = mDMOAssetManager.getServerAssetCatalog();
			if(serverAssets != null)
			{

				for(Iterator<DMOAsset> iter = serverAssets.iterator(); iter.hasNext(); )
				{
					DMOAsset asset = iter.next();

					// The first asset equal in all twelve fields wins. For example, an asset
					// downloaded after its JSON was made no longer matches, because isDownloaded
					// differs.
					if(_testStringEquality(asset.getAssetName(), name) &&
							_testStringEquality(asset.getFileName(), fileName) &&
							asset.getDeploymentType() == deploymentType &&
							_testStringEquality(asset.getUserAssetType(), userAssetType) &&
							_testStringEquality(asset.getAssetVersion(), version) &&
							_testStringEquality(asset.getLocale(), assetLocale) &&
							_testStringEquality(asset.getAssetQuality(), assetQuality) &&
							asset.isArchive() == isArchive &&
							asset.isDownloaded() == isInstalled &&
							asset.isVerified() == isVerified &&
							asset.getFileSizeOnServer() == fileSizeCompressed &&
							_testStringEquality(asset.description(), assetDescription))
					{
						return asset;
					}

				}
			}
		}

		return null;
	}

	private DMOAsset.DMOAssetDeploymentType _getDeploymentTypeFromInt(int i)
	{
		// Unknown numbers fall back to AssetTypeEmbedded, the same as 0: 2 gives
		// AssetTypeOptional, while 7 gives AssetTypeEmbedded.
		DMOAsset.DMOAssetDeploymentType depType = DMOAsset.DMOAssetDeploymentType.AssetTypeEmbedded;
		switch(i)
		{
		case 0:
			depType = DMOAsset.DMOAssetDeploymentType.AssetTypeEmbedded;
			break;
		case 1:
			depType = DMOAsset.DMOAssetDeploymentType.AssetTypeRequired;
			break;
		case 2:
			depType = DMOAsset.DMOAssetDeploymentType.AssetTypeOptional;
			break;
		case 3:
			depType = DMOAsset.DMOAssetDeploymentType.AssetTypePremium;
			break;
		default:
			break;
		}

		return depType;

	}

	private int _getIntFromDeploymentType(DMOAsset.DMOAssetDeploymentType depType)
	{
		// Inverse of _getDeploymentTypeFromInt; null or any other value gives 0, which reads back
		// as AssetTypeEmbedded.
		int intDepType = 0;
		if(depType == DMOAsset.DMOAssetDeploymentType.AssetTypeEmbedded)
			intDepType = 0;
		else if(depType == DMOAsset.DMOAssetDeploymentType.AssetTypeRequired)
			intDepType = 1;
		else if(depType == DMOAsset.DMOAssetDeploymentType.AssetTypeOptional)
			intDepType = 2;
		else if(depType == DMOAsset.DMOAssetDeploymentType.AssetTypePremium)
			intDepType = 3;

		return intDepType;
	}

	private boolean _testStringEquality(String s1, String s2)
	{
		// Null-aware equality: two nulls are equal, a null and a string are not, and otherwise
		// String.equals decides.
		boolean areEqual = false;

		if( s1 != null)
		{
			if(s2 != null)
			{
				if(s1.equals(s2))
					areEqual = true;
			}
		}
		else if(s2 == null)
		{
			areEqual = true;
		}

		return areEqual;
	}
	// send a message back to our Unity GameObject
	// paramString may be null
	private void _sendMessageToGameObject(String methodName, String paramString, float paramFloat, Exception ex)
	{
		int errorCode = 0;
		String errorMessage = "";

		// errorCode is -1 whenever an exception is given and 0 otherwise; a null exception message
		// is written as the text null by _escapeJson.
		if(ex != null)
		{
			errorCode = -1;
			errorMessage = ex.getMessage();
		}


		// string to hold our message
		String finalMessage = "{";

		// The message is built by hand as JSON. For example, OnAssetDownloadProgressUpdate for
		// asset a at 0.5 with tag t gives
		// {"paramString":"a","paramFloat":0.5,"tag":"t","errorCode":0,"errorMessage":""}.
		finalMessage += "\"paramString\":\"";

		if (paramString != null)
			finalMessage += _escapeJson(paramString);

		finalMessage += "\",\"paramFloat\":";
		// Float concatenation writes Java's decimal form, such as 0.0 or 0.5.
		finalMessage += paramFloat;
		finalMessage += ",\"tag\":\"" + _escapeJson(mTag) + "\"";
		finalMessage += ",\"errorCode\":" + errorCode;
		finalMessage += ",\"errorMessage\":\"" + _escapeJson(errorMessage) + "\"";
		finalMessage += "}";

		// UnitySendMessage delivers finalMessage as the single string argument to methodName on
		// the GameObject named at construction.
		UnityPlayer.UnitySendMessage(mGameObjectName, methodName, finalMessage);
	}

	// Text escaped to stand between a JSON string's quotes; null gives "null", as concatenation does.
	private static String _escapeJson(String text)
	{
		// JSONObject.quote escapes quotes, backslashes and control characters and adds surrounding
		// quotes, which the substring strips; e.g. a"b becomes a\"b.
		String quoted = JSONObject.quote(String.valueOf(text));
		return quoted.substring(1, quoted.length() - 1);
	}
}
