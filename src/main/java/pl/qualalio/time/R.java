package pl.qualalio.time;

public final class R {
    public static final class drawable {
        public static final int ic_time = 2130771968;
    }
}
