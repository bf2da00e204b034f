package se.valranor.nenamark1;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f060000;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon_alpha=0x7f020001;
        public static final int nena_logo=0x7f020002;
        public static final int nena_monster=0x7f020003;
        public static final int techdemo1=0x7f020004;
    }
    public static final class id {
        public static final int AboutDismiss=0x7f090002;
        public static final int AboutHtml=0x7f090001;
        public static final int AppVersion=0x7f090010;
        public static final int ButtonAbout=0x7f09001e;
        public static final int ButtonBrowse=0x7f09001d;
        public static final int ButtonRun=0x7f09001c;
        public static final int FPSLabelBest=0x7f090014;
        public static final int FPSLabelLast=0x7f090012;
        public static final int FramerateBest=0x7f090015;
        public static final int FramerateLast=0x7f090013;
        public static final int GlInfoLabel=0x7f090016;
        public static final int GlRenderer=0x7f090018;
        public static final int GlVendor=0x7f090017;
        public static final int GlVersion=0x7f090019;
        public static final int ImageViewLogo=0x7f09001b;
        public static final int ImageViewMonster=0x7f09001a;
        public static final int ImageViewTechdemo=0x7f09001f;
        public static final int RelativeLayout01=0x7f090000;
        public static final int RelativeLayoutMain=0x7f09000f;
        public static final int TextViewModel=0x7f090011;
        public static final int finished_Bg=0x7f090003;
        public static final int finished_ButtonBack=0x7f09000b;
        public static final int finished_ButtonBrowse=0x7f09000e;
        public static final int finished_ButtonSubmit=0x7f09000d;
        public static final int finished_details=0x7f090006;
        public static final int finished_thankyouLabel=0x7f09000c;
        public static final int finished_title=0x7f090004;
        public static final int finished_title2=0x7f090005;
        public static final int nameField=0x7f090007;
        public static final int nameLabel=0x7f090008;
        public static final int systemField=0x7f090009;
        public static final int systemLabel=0x7f09000a;
    }
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
    }
    public static final class layout {
        public static final int about_dialog=0x7f030000;
        public static final int finished=0x7f030001;
        public static final int main=0x7f030002;
        public static final int testui=0x7f030003;
    }
    public static final class raw {
        public static final int theme=0x7f050000;
    }
    public static final class string {
        public static final int about_info=0x7f070001;
        public static final int nenamark1_activity=0x7f070000;
        public static final int submit_text=0x7f070002;
        public static final int submitted_text=0x7f070003;
    }
    public static final class style {
        public static final int Fade=0x7f080000;
        public static final int OverlayDialog=0x7f080001;
    }
}
