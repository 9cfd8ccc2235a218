package jp.gr.java_conf.ensoftware;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int coupling = 0x7f030000;
        public static final int coupling_values = 0x7f030001;
        public static final int fft_point = 0x7f030002;
        public static final int fft_point_values = 0x7f030003;
        public static final int frequency_axis = 0x7f030004;
        public static final int frequency_axis_values = 0x7f030005;
        public static final int graph = 0x7f030006;
        public static final int graph_values = 0x7f030007;
        public static final int list_entries = 0x7f030008;
        public static final int list_entryvalues = 0x7f030009;
        public static final int peak_pick = 0x7f03000a;
        public static final int peak_pick_spec = 0x7f03000b;
        public static final int peak_pick_spec_values = 0x7f03000c;
        public static final int peak_pick_values = 0x7f03000d;
        public static final int window_func = 0x7f03000e;
        public static final int window_func_values = 0x7f03000f;
    }

    public static final class color {
        private color() {}

        public static final int black = 0x7f060021;
        public static final int purple_200 = 0x7f060270;
        public static final int purple_500 = 0x7f060271;
        public static final int purple_700 = 0x7f060272;
        public static final int teal_200 = 0x7f06027f;
        public static final int teal_700 = 0x7f060280;
        public static final int white = 0x7f060283;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f070051;
        public static final int activity_vertical_margin = 0x7f070052;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 0x7f08008b;
        public static final int ic_launcher_foreground = 0x7f08008c;
        public static final int icon = 0x7f080095;
        public static final int round_icon = 0x7f0800dd;
    }

    public static final class id {
        private id() {}

        public static final int action_settings = 0x7f090040;
        public static final int e_mail_button = 0x7f090091;
        public static final int info_button = 0x7f0900c3;
        public static final int reset = 0x7f090134;
        public static final int settings = 0x7f090161;
        public static final int surfaceView1 = 0x7f090182;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0c001c;
        public static final int pref = 0x7f0c0066;
    }

    public static final class menu {
        private menu() {}

        public static final int main = 0x7f0e0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_round = 0x7f0f0001;
    }

    public static final class string {
        private string() {}

        public static final int ac_coupling = 0x7f11001b;
        public static final int app_name = 0x7f11001d;
        public static final int ave_spec = 0x7f11001f;
        public static final int ave_spec2 = 0x7f110020;
        public static final int cancel = 0x7f110027;
        public static final int coupling = 0x7f11002c;
        public static final int dc_coupling = 0x7f11002d;
        public static final int e_mail_button = 0x7f11002e;
        public static final int end = 0x7f11002f;
        public static final int fft_point = 0x7f110035;
        public static final int fft_point2 = 0x7f110036;
        public static final int frequency_axis = 0x7f110037;
        public static final int frequency_axis2 = 0x7f110038;
        public static final int graph = 0x7f110039;
        public static final int graph_type2 = 0x7f11003a;
        public static final int hold_spec = 0x7f11003c;
        public static final int hold_spec2 = 0x7f11003d;
        public static final int info_button = 0x7f11003f;
        public static final int init_db = 0x7f110040;
        public static final int is_end = 0x7f110041;
        public static final int linear_scale = 0x7f110043;
        public static final int log_scale = 0x7f110044;
        public static final int peak_pick = 0x7f1100a9;
        public static final int peak_pick2 = 0x7f1100aa;
        public static final int peak_pick_select0 = 0x7f1100ab;
        public static final int peak_pick_select1 = 0x7f1100ac;
        public static final int peak_pick_select2 = 0x7f1100ad;
        public static final int peak_pick_spec = 0x7f1100ae;
        public static final int permission_ALL = 0x7f1100af;
        public static final int permission_audio = 0x7f1100b0;
        public static final int permission_permissions = 0x7f1100b1;
        public static final int reset = 0x7f1100b2;
        public static final int sampling_rate = 0x7f1100b3;
        public static final int sampling_rate2 = 0x7f1100b4;
        public static final int settings = 0x7f1100b9;
        public static final int window_func = 0x7f1100bd;
        public static final int window_function2 = 0x7f1100be;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f120009;
        public static final int AppTheme = 0x7f12000a;
        public static final int Theme_Fftwave = 0x7f12021a;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f140000;
        public static final int data_extraction_rules = 0x7f140001;
    }
}
