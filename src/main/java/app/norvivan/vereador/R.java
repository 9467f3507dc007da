package app.norvivan.vereador;

public final class R {

    private R() {} // impede instanciação

    public static final class string {
        public static int app_name      = 0x7f11001c;
        public static int cw_nome_modulo = 0x7f11005c;
        public static int cw_modo_area   = 0x7f11005a;
        public static int cw_modulo      = 0x7f11005b;

        private string() {}
    }

    public static final class bool {
        public static int cw_tem_configuracoes = 0x7f050002;
        public static int cw_voz_luiz          = 0x7f050003;

        private bool() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_monochrome = 0x7f0f0002;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060067;

        private color() {}
    }
}
