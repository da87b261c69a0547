package res;

import com.cocos.game.R;

/**
 * The view ids of the PAG player's layouts, by the names PagActivity uses.
 */
public final class Ids {
    public static final int pag_container = R.id.pag_container;
    public static final int color_background = R.id.color_background;
    public static final int color_frame = R.id.color_frame;
}
