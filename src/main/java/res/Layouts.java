package res;

import com.cocos.game.R;

/**
 * The layouts of the PAG player, by the names PagActivity uses.
 */
public final class Layouts {
    public static final int activity_pag_frame = R.layout.activity_pag_frame;
    public static final int activity_pag_relative = R.layout.activity_pag_relative;
    public static final int activity_pag_relative_color = R.layout.activity_pag_relative_color;
}
