package com.tordabex.litemess.Controllers.Services;

import com.tordabex.litemess.Models.LITESetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in account's settings (tblSetting, through LITEHistoryService) as a map from setting
 * id to value; every setting applies to all chats. The map is one object for the life of the app;
 * it is filled again when the history service, and so the account, has changed.
 */
public class LITESettingService {
	private static LITESettingService mSettingService;
	public HashMap<String, String> hashGlobalSetting = new HashMap<String, String>();
	private LITEHistoryService mHistoryService;

	public static synchronized LITESettingService getInstance() {
		if (mSettingService == null) {
			mSettingService = new LITESettingService();
		}
		LITEHistoryService history = LITEHistoryService.getInstance(null, null);
		if (mSettingService.mHistoryService != history) {
			mSettingService.load(history);
		}
		return mSettingService;
	}

	private void load(LITEHistoryService history) {
		mHistoryService = history;
		hashGlobalSetting.clear();
		for (LITESetting setting : history.getListSetting()) {
			hashGlobalSetting.put(setting.getId(), setting.getValue());
		}
	}

	public void saveSetting(HashMap<String, String> settings) {
		ArrayList<LITESetting> lstSetting = new ArrayList<LITESetting>();
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			LITESetting setting = new LITESetting();
			setting.setId(entry.getKey());
			setting.setValue(entry.getValue());
			lstSetting.add(setting);
		}
		mHistoryService.saveListSetting(lstSetting);
	}
}
