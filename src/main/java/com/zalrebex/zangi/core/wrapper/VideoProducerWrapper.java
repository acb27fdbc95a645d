package com.zalrebex.zangi.core.wrapper;

/** The engine's side of a call's VideoProducer: the media session it is bound to and whether it runs. */
public class VideoProducerWrapper {
    /**
     * Null until a session is bound; set directly by the binder.
     */
    public String sessionId;
    /**
     * False by default until the engine's side sets it.
     */
    public boolean running;
}
