// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatApi.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
