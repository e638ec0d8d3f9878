/*
 * Forwards touch start, move and end callbacks to a TouchMoveListener, each with the event copy
 * cached by the TouchInteractionHandler, and returns the listener's answer. When another gesture
 * event arrives and GestureHandler.isGestureHandled reports that type handled for the input
 * device, it leaves the interaction by clearing its in-interaction flag.
 */
package com.renreria.bamboopapertab.gesture;

public class TouchMoveHandler extends GestureHandler<TouchMoveListener>
{
    public TouchMoveHandler(TouchMoveListener listener)
    {
        super(listener);
    }

    @Override
    public void cancelInteractionHandling()
    {
        setInInteraction(false);
    }

    @Override
    public void onGestureEvent(GestureHandler.GestureType type, int inputDeviceId, long deltaTime, boolean lastEventHandled)
    {
        //cancel the ongoing gesture interaction if the current gesture registered ahead is handled
        if (GestureHandler.isGestureHandled(type, inputDeviceId))
        {
            cancelInteractionHandling();
        }
    }

    @Override
    public boolean onTouchInteraction(TouchInteractionHandler interaction)
    {
        // getLastEvent may be null before any event is registered or after the handler is
        // recycled.
        return listener.onTouchMove(interaction.getLastEvent());
    }

    @Override
    public boolean onTouchInteractionEnd(TouchInteractionHandler interaction)
    {
        return listener.onTouchEnd(interaction.getLastEvent());
    }

    @Override
    public boolean onTouchInteractionStart(TouchInteractionHandler interaction)
    {
        return listener.onTouchBegin(interaction.getLastEvent());
    }
}
