package com.obravan.main.inbox;

/**
 * Interface for defining Message Action Clicks
 */
public interface RTMessageActionListener {
    /**
     * Codes passed as the action argument of onClick. Each must stay distinct; the meaning of arg
     * depends on which code is sent.
     */
    int ACTION_VIEW_USER_PROFILE             = 0;
    int ACTION_VIEW_RESERVATION_REQUEST      = 1;
    int ACTION_VIEW_ITINERARY                = 2;
    int ACTION_VIEW_LISTING                  = 3;
    int ACTION_SEARCH_SIMILAR_LISTINGS       = 4;
    int ACTION_REMOVE_SPECIAL_OFFER          = 5;
    int ACTION_BOOK_NOW                      = 6;
    int ACTION_INSTANT_BOOKING               = 7;
    int ACTION_BASE_CLICK                    = 8;
    int ACTION_RETRY_MESSAGE_SEND            = 9;

    /**
     * Action taken when user performs click on message view.
     *
     * @param action Flag denoting which action the user has performed on messge view.
     * @param arg    Arguments passed to the click.
     */
    void onClick(int action,Object arg);
}
