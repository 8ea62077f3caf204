/*
 * A shared ticket keyed layer_id that carries a String, so writers and readers use one instance.
 */
package me.calrotia.animorph.client.utils;

import software.bernie.geckolib.constant.dataticket.DataTicket;

public class CustomDataTickets {
    public static final DataTicket<String> LAYER_ID = new DataTicket<>("layer_id", String.class);
}
