package com.ixrerix.widget;

public final class R {
    private R() {}

    public static final class attr {
        public static final int dropDownSpinnerStyle = 2130968955;
        public static final int spinnerStyle = 2130969479;
        private attr() {}
    }
    public static final class drawable {
        public static final int list_focused_holo = 2131230902;
        public static final int list_longpressed_holo = 2131230903;
        public static final int list_pressed_holo_dark = 2131230904;
        public static final int list_pressed_holo_light = 2131230905;
        public static final int list_selector_background = 2131230907;
        public static final int list_selector_background_disabled = 2131230908;
        public static final int list_selector_background_disabled_light = 2131230909;
        public static final int list_selector_background_focus = 2131230910;
        public static final int list_selector_background_focused_light = 2131230911;
        public static final int list_selector_background_light = 2131230912;
        public static final int list_selector_background_longpress = 2131230913;
        public static final int list_selector_background_longpress_light = 2131230914;
        public static final int list_selector_background_pressed = 2131230915;
        public static final int list_selector_background_pressed_light = 2131230916;
        public static final int list_selector_background_transition = 2131230917;
        public static final int list_selector_background_transition_holo_dark = 2131230918;
        public static final int list_selector_background_transition_holo_light = 2131230919;
        public static final int list_selector_background_transition_light = 2131230920;
        public static final int list_selector_disabled_holo_dark = 2131230921;
        public static final int list_selector_disabled_holo_light = 2131230922;
        public static final int list_selector_holo_dark = 2131230923;
        public static final int list_selector_holo_light = 2131230924;
        public static final int spinner_ab_default_holo_dark = 2131230969;
        public static final int spinner_ab_default_holo_light = 2131230970;
        public static final int spinner_ab_disabled_holo_dark = 2131230971;
        public static final int spinner_ab_disabled_holo_light = 2131230972;
        public static final int spinner_ab_focused_holo_dark = 2131230973;
        public static final int spinner_ab_focused_holo_light = 2131230974;
        public static final int spinner_ab_holo_dark = 2131230975;
        public static final int spinner_ab_holo_light = 2131230976;
        public static final int spinner_ab_pressed_holo_dark = 2131230977;
        public static final int spinner_ab_pressed_holo_light = 2131230978;
        public static final int spinner_background = 2131230979;
        public static final int spinner_background_holo_dark = 2131230980;
        public static final int spinner_background_holo_light = 2131230981;
        public static final int spinner_default_holo_dark = 2131230982;
        public static final int spinner_default_holo_light = 2131230983;
        public static final int spinner_disabled_holo_dark = 2131230984;
        public static final int spinner_disabled_holo_light = 2131230985;
        public static final int spinner_dropdown_background = 2131230986;
        public static final int spinner_dropdown_background_down = 2131230987;
        public static final int spinner_dropdown_background_up = 2131230988;
        public static final int spinner_focused_holo_dark = 2131230989;
        public static final int spinner_focused_holo_light = 2131230990;
        public static final int spinner_normal = 2131230991;
        public static final int spinner_press = 2131230992;
        public static final int spinner_pressed_holo_dark = 2131230993;
        public static final int spinner_pressed_holo_light = 2131230994;
        public static final int spinner_select = 2131230995;
        private drawable() {}
    }
    public static final class style {
        public static final int Theme = 2131952168;
        public static final int Theme_Holo = 2131952197;
        public static final int Theme_Holo_Light = 2131952198;
        public static final int Widget = 2131952372;
        public static final int Widget_Holo_Light_Spinner = 2131952459;
        public static final int Widget_Holo_Light_Spinner_DropDown = 2131952460;
        public static final int Widget_Holo_Spinner = 2131952461;
        public static final int Widget_Holo_Spinner_DropDown = 2131952462;
        public static final int Widget_Spinner = 2131952723;
        public static final int Widget_Spinner_DropDown = 2131952724;
        private style() {}
    }
    public static final class styleable {
        public static final int[] Theme = {
            2130968955, 2130969479
        };
        public static final int Theme_dropDownSpinnerStyle = 0;
        public static final int Theme_spinnerStyle = 1;
        private styleable() {}
    }
}
