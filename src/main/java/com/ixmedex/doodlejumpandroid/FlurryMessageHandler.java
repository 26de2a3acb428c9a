/*
 * Forwards analytics event messages to FlurryAgent, turning a flat key/value string array into a
 * map when parameters are present; messages with other ids are ignored.
 */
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
			Messages.MsgFlurryLogEventData eventData = (Messages.MsgFlurryLogEventData)data;
			if(eventData.params != null && eventData.params.length > 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				// params alternates keys and values, so it must have even length; a repeated key
				// keeps its last value.
				for(int i = 0; i < eventData.params.length; i += 2) {
					String key = eventData.params[i];
					String value = eventData.params[i + 1];
					map.put(key, value);
				}
				
				FlurryAgent.logEvent(eventData.event, map);
			} else {
				FlurryAgent.logEvent(eventData.event);
			}
			break;
		}
		}
		
		return 0;
	}

}
