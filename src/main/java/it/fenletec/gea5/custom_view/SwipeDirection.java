package it.fenletec.gea5.custom_view;

/** The swipes a DirectionViewPager lets through. */
public enum SwipeDirection {
    ALL, LEFT, RIGHT, NONE
}
