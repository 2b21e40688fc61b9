import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public int color;

    public static Font plainFont;

    public static Font boldFont;

    /**
     * Cria o textRenderer colocando uma variavel TextRenderer color = cor
     */
    public TextRenderer(int color) {
        this.color = color;

        // Every construction reassigns the shared static fonts; the static helpers throw
        // NullPointerException until one instance exists.
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                 Font.STYLE_PLAIN,
                                 Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                Font.STYLE_BOLD,
                                Font.SIZE_SMALL);

    }

    public static int getFontHeight() {
        return plainFont.getHeight();
    }

    /**
     * Desenha uma String
     * g = Graphics
     * o = String
     * x = Coordenada x
     * y = Coordenada y
     * color = Cor, ou -1 para usar a cor padrao
     */
    public final void drawString(Graphics g, String o, int x, int y, int color) {
        g.setFont(plainFont);
        // -1 is reserved for the instance colour, so it cannot be passed as a literal colour.
        if (color != -1) {
            g.setColor(color);
        } else {
            g.setColor(this.color);
        }

        // The BOTTOM anchor at y plus half the font height centres the text vertically on y.
        g.drawString(o, x, y + plainFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);

    }

    public final void drawBoldString(Graphics g, String o, int x, int y, int color) {
        g.setFont(boldFont);
        if (color != -1) {
            g.setColor(color);
        } else {
            g.setColor(this.color);
        }

        // The offset uses the plain font's height even though bold text is drawn.
        g.drawString(o, x, y + plainFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);

    }

    /**
     * Desenha um array de linhas
     * g = Graphics
     * lines = Linhas para se desenhar
     * tamLines = Quantidade de linhas para desenhar
     * color = Aonde esta a cor de cada linha exemplo :<br>
     * Array padrao de cor:
     * cor = color[linha][r,g,b] where r = vermelho, g = verde, b = azul
     * limiteX =  Medida maxima em Pixeis que a linha pode ir
     * limiteY = Altura da area de desenho
     * acima = Qual Y ela ira começar
     * desloX = X da area de desenho
     * redimensiona = Margem direita usada para centralizar a linha
     * desloY = Y da area de desenho
     * n = Margem inferior a partir da qual as linhas deixam de ser desenhadas
     */
    public final void drawLines(Graphics g,
                                StringBuffer[] lines,
                                int tamLines,
                                int[][] color,
                                int acima,
                                int limiteX,
                                int limiteY,
                                int desloX,
                                int redimensiona,
                                int desloY,
                                int n) {

        //Se for null, color vai ser a padronizada
        if (color == null) {
            g.setColor(this.color);
        }
        int s = 0;
        int oldcx = g.getClipX();
        int oldcy = g.getClipY();
        int oldcw = g.getClipWidth();
        int oldch = g.getClipHeight();
        // This replaces rather than intersects the caller's clip; the clip is restored at the end.
        g.setClip(desloX, desloY, limiteX, limiteY);
        for (int i = 0; i < tamLines; i++) {

            //Se a cor for null, padronizar
            if ((color == null) || (tamLines > color.length) || (color[i][0] == -1)) {
                g.setColor(this.color);
            } else {

                //Se n colocar a cor que esta escolhida
                g.setColor(color[i][0], color[i][1], color[i][2]);
            }
            //Contando a altura
            g.setFont(plainFont);
            int tam = acima + s;

            //Desenhei apenas a linha que esta dentro do limite de posicao da janela
            if ((tam >= desloY - (plainFont.getHeight() >> 1)) && (tam <= GameCanvas.screenHeight - n)) {

                //Comeca em 0 ate o tamanho
                int tamLine = lines[i].toString().toCharArray().length;
                int start = 0;
                if (tamLine > 0) {
                    g.drawChars(lines[i].toString().toCharArray(),
                                start, tamLine,
                                desloX + (((GameCanvas.screenWidth - redimensiona) - desloX) >> 1),
                                tam,
                                Graphics.TOP | Graphics.HCENTER);
                }
            } else if (tam > GameCanvas.screenHeight - n) {

                // Later lines only lie lower, so the loop stops at the first one past the bottom
                // limit.
                break;

            }

            // Each line advances by font height plus 2: with height 12, lines sit at acima,
            // acima+14 and acima+28.
            s += plainFont.getHeight() + 2;

        }

        g.setClip(oldcx, oldcy, oldcw, oldch);
    }

    /**
     * Largura da String na fonte normal.
     */
    public static int stringWidth(String o) {
        return plainFont.stringWidth(o);
    }

    public static int boldStringWidth(String o) {
        return boldFont.stringWidth(o);
    }
}
