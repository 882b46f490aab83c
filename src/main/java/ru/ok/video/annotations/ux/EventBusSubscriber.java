/*
 * A ListenerSet listener holding the BaseQuestionPollView given at construction; it declares no
 * methods itself.
 */
package ru.ok.video.annotations.ux;

import annotation.manager.ListenerSet;

public final class EventBusSubscriber implements ListenerSet.Listener {

    private final BaseQuestionPollView owner;

    public EventBusSubscriber(BaseQuestionPollView owner) {
        this.owner = owner;
    }
}
