package io.agora.rtm;

/**
 * Stand-in for Agora's SendMessageOptions (messaging service not served by any registry): the
 * stand-in has no offline store or history, so there is nothing to choose.
 */
public class SendMessageOptions {
}
