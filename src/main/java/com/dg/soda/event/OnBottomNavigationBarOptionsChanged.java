package com.dg.soda.event;

/**
 * Fired when Bottom Navigation Bar options are changed - visibility, enable/disable entries etc.
 */
public final class OnBottomNavigationBarOptionsChanged extends AbstractBusEvent {
}
