package com.ixmedex.doodlejumpandroid;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryMessageHandler implements MessageHandler {

	@Override
	public int handleMessage(int msg_id, Object data, int data_i) {
		switch(msg_id)
		{
		case Messages.Msg_Flurry_Log_Event:
		{
			Messages.MsgFlurryLogEventData timeData = (Messages.MsgFlurryLogEventData)data;
			if(timeData.params != null && timeData.params.length > 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				for(int i = 0; i < timeData.params.length; i += 2) {
					String key = timeData.params[i];
					String value = timeData.params[i + 1];
					map.put(key, value);
				}
				
				FlurryAgent.logEvent(timeData.event, map);
			} else {
				FlurryAgent.logEvent(timeData.event);
			}
			break;
		}
		}
		
		return 0;
	}

}
