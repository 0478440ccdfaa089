/*
 * Declares callbacks that receive an IRCGPTBot on add, removal, stats and preamble changes, or the
 * bot plus the Kitteh IRC library event for private and channel messages.
 */
package org.brivetia;

import org.kitteh.irc.client.library.event.channel.ChannelMessageEvent;
import org.kitteh.irc.client.library.event.user.PrivateMessageEvent;

public interface IRCGPTBotListener 
{
    public void onBotRemoved(IRCGPTBot bot);
    public void onBotAdded(IRCGPTBot bot);
    public void onBotStats(IRCGPTBot bot);
    public void onPreambleChange(IRCGPTBot bot);
    public void onPrivateMessage(IRCGPTBot bot,  PrivateMessageEvent privMsgEvent);
    public void onChannelMessage(IRCGPTBot bot,  ChannelMessageEvent chanMsgEvent);
}
