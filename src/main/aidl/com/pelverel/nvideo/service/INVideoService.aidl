package com.pelverel.nvideo.service;

import com.pelverel.nvideo.service.INVideoServiceCallback;

/**
 * 后台服务提供给界面的接口：连接、登录、发送消息和终端信息
 */
interface INVideoService {
	void connectToServer();
	void reconnectToServer();
	int getNetworkType();
	void notifyNetworkChanged();
	boolean login(int msg);
	void resetRunningInfo();
	void saveRegisterInfo(in Map data);
	boolean sendMessage1(int msg);
	boolean sendMessage2(int msg, in Map data);
	boolean sendMessage3(int msg, String receiverId, in Map data);
	void registerCallback(INVideoServiceCallback callback);
	void unregisterCallback(INVideoServiceCallback callback);
	String getPhoneNumber();
	Map getTerminalInfo();
	void saveRegisterInfoAfterLogin(String qid);
	void cLearTerminalInfoMap();
	void reset();
	boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode);
	boolean isSimCardReady();
	int getTerminalFeature();
	boolean isMonitorPowerOn();
	boolean changeAudioDirection();
}
