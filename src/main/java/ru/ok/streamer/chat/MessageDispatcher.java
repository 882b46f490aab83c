/*
 * Routes a parsed chat message to the ChatListener method for its type string, casting it to the
 * class that matches that type. SYSTEM messages are routed a second time by their systemType. The
 * onLogin and onOnlines hooks run after the LOGIN and ONLINES listener calls. Unknown types and
 * unknown system types are ignored, and ERROR system messages are only logged when
 * ChatClient.debug is set. dispatchJson skips all routing and passes raw JSON to the listener.
 */
package ru.ok.streamer.chat;

import android.util.Log;

import org.json.JSONObject;

import ru.ok.streamer.chat.message.AlikeMessage;
import ru.ok.streamer.chat.message.CallMessage;
import ru.ok.streamer.chat.message.ConnectMessage;
import ru.ok.streamer.chat.message.DeleteActivityMessage;
import ru.ok.streamer.chat.message.DeleteMessage;
import ru.ok.streamer.chat.message.ErrorMessage;
import ru.ok.streamer.chat.message.KaraokeMessage;
import ru.ok.streamer.chat.message.LikeMessage;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.MessageBlockMessage;
import ru.ok.streamer.chat.message.NamesMessage;
import ru.ok.streamer.chat.message.OnlinesMessage;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.chat.message.ScreenMessage;
import ru.ok.streamer.chat.message.StreamContMessage;
import ru.ok.streamer.chat.message.StreamEndMessage;
import ru.ok.streamer.chat.message.StreamPauseMessage;
import ru.ok.streamer.chat.message.StreamRefreshMessage;
import ru.ok.streamer.chat.message.SystemMessage;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.chat.message.TypingMessage;
import ru.ok.streamer.chat.message.UserBlockMessage;
import ru.ok.streamer.annotation.Annotation;
import ru.ok.streamer.annotation.PollQuestionStatsAnnotation;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.donate.DonateStatus;

class MessageDispatcher {
    public final ChatListener listener;

    public MessageDispatcher(ChatListener listener) {
        this.listener = listener;
    }

    public void dispatch(Message2 message) {
        // Null is ignored, so callers can pass a parser's null result without checking it.
        if (message == null) {
            return;
        }

        // Each cast assumes the parser built the class that matches the type string; a mismatch
        // throws ClassCastException here.
        switch (message.type) {
            case "SYSTEM": {
                // The cast to SystemMessage happens for every SYSTEM message before its system
                // type is examined.
                SystemMessage systemMessage = (SystemMessage) message;
                switch (systemMessage.systemType) {
                    case "LOGIN": {
                        listener.handleLogin((LoginMessage) message);
                        // The hook runs only after handleLogin has returned.
                        onLogin();
                        break;
                    }
                    case "ALIVE": {
                        listener.handleAlive((AlikeMessage) message);
                        break;
                    }
                    case "CONNECT": {
                        listener.handleConnect((ConnectMessage) message);
                        break;
                    }
                    case "ERROR": {
                        // Error messages reach no listener method; their content is logged only
                        // when ChatClient.debug is on.
                        ErrorMessage error = (ErrorMessage) systemMessage;

                        if (ChatClient.debug) {
                            Log.e("streamer-chat", String.format("err received %s", error));
                        }

                        break;
                    }
                    case "NAMES": {
                        listener.handleNames((NamesMessage) message);
                        break;
                    }
                    case "ONLINES": {
                        OnlinesMessage onlinesMessage = (OnlinesMessage) systemMessage;
                        listener.handleOnlines(onlinesMessage);
                        // Like onLogin, this hook runs only after the listener has handled the
                        // message.
                        onOnlines();
                        break;
                    }
                    case "CALL": {
                        listener.handleCall((CallMessage) message);
                        break;
                    }
                    // SCR, STREAM_CONT and STREAM_PAUSE are accepted both as system types here and
                    // as top-level types below, and both paths call the same listener methods.
                    case "SCR": {
                        listener.handleScreen((ScreenMessage) message);
                        break;
                    }
                    case "KARAOKE_SONG": {
                        listener.handleKaraokeSong((KaraokeMessage) message);
                        break;
                    }
                    case "STREAM_CONT": {
                        listener.handleStreamCont((StreamContMessage) message);
                        break;
                    }
                    case "STREAM_PAUSE": {
                        listener.handleStreamPause((StreamPauseMessage) message);
                        break;
                    }
                }
                break;
            }
            case "TEXT": {
                listener.handleText((TextMessage) message);
                break;
            }
            case "MSG_DEL": {
                listener.handleDelete((DeleteMessage) message);
                break;
            }
            case "ANNOTATION": {
                listener.handleAnnotation((Annotation) message);
                break;
            }
            case "ANNOTATION_POLL_QUESTION_STATS": {
                listener.handlePollQuestionStats((PollQuestionStatsAnnotation) message);
                break;
            }
            case "USER_BLOCK": {
                listener.handleUserBlock((UserBlockMessage) message);
                break;
            }
            case "STREAM_END": {
                listener.handleStreamEnd((StreamEndMessage) message);
                break;
            }
            case "STREAM_REFRESH": {
                listener.handleStreamRefresh((StreamRefreshMessage) message);
                break;
            }
            case "SCR": {
                listener.handleScreen((ScreenMessage) message);
                break;
            }
            case "STREAM_CONT": {
                listener.handleStreamCont((StreamContMessage) message);
                break;
            }
            case "STREAM_PAUSE": {
                listener.handleStreamPause((StreamPauseMessage) message);
                break;
            }
            case "ORIENTATION": {
                // The orientation is logged before the listener call, and only with
                // ChatClient.debug on.
                if (ChatClient.debug) {
                    Log.d("streamer-chat", "orientation received: " + ((OrientationMessage) message).orientation);
                }
                listener.handleOrientation((OrientationMessage) message);
                break;
            }
            case "TYPING": {
                listener.handleTyping((TypingMessage) message);
                break;
            }
            case "LIKE": {
                // Likes replayed by CommentsLoader arrive here as the smaller parts it split them
                // into, one call per part.
                listener.handleLike((LikeMessage) message);
                break;
            }
            case "MSG_BLOCK": {
                listener.handleMsgBlock((MessageBlockMessage) message);
                break;
            }
            case "DONATE": {
                listener.handleDonate((Donate) message);
                break;
            }
            case "DONATE_STATUS": {
                listener.handleDonateStatus((DonateStatus) message);
                break;
            }
            case "DELETE_ACTIVITY": {
                listener.handleDeleteActivity((DeleteActivityMessage) message);
                break;
            }
        }
    }

    /**
     * Raw JSON bypasses type routing and goes to handleJson unchanged.
     */
    public void dispatchJson(JSONObject json) {
        listener.handleJson(json);
    }

    /**
     * Empty by default; subclasses override this and onOnlines to add work after those messages
     * are handled.
     */
    protected void onLogin() {
    }

    protected void onOnlines() {
    }
}
