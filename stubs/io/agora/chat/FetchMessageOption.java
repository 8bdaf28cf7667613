// Stand-in for the Agora Chat SDK's io.agora.chat.FetchMessageOption (not served). The in-memory
// service always pages from the newest message backwards.
package io.agora.chat;

public class FetchMessageOption {
}
