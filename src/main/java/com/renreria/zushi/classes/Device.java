package com.renreria.zushi.classes;

/**
 * One device of the user's account, an entry of {@link DeviceList}.
 */
public class Device {
}
