/**
 * Clase que define un carro,un auto, un helicoptero o un barco
 * del Jugador
 */
public class Actor
{
  public byte kind;                   //Tipo: 0=Auto, 1=helicoptero, 2=Barco
  
  public  int  left = 0; //Posición X del auto dentro de la pista
  public  int  top  = 0; //Posición Y del auto dentro de la pista
  public Sprite2 sprite        = null;//Sprite con el que será dibujado el auto
  public Gauge   startPoint    = null;
  public Gauge   endPoint      = null;
  public long    startTime     = 0;
  public boolean finished      = false;
  public boolean active        = false;
  public boolean paused        = false;
  public boolean visible       = false;
  public int centerX      = 0; //Posición X del auto desde su centro
  public int centerY      = 0; //Posición Y del auto desde su centro
  public int state        = 0;
  public int savedState   = 0;
  public byte animFrame   = 0;        //Numero de la animaci?n en el que se encuentra el auto
  public byte lane        = 0;        //La capa en donde se encuentra el auto
  public int           startX     = 0;
  public int           hits       = 0;
  public RaceGame      owner      = null;
  public byte roadIndex = 1; //Tipo de auto
  public byte lastRoad  = -1; //Uso interno, no cambiar su valor
  public byte  mode        = 0;//Velocidad del auto
  public byte  maxMode     = 15;//Velocidad Máxima del auto
  public int   score       = 0;//Puntaje
  public int   distance    = 0;//Posición del auto dentro de la pista
  public boolean     crashed    = false;
  public long        endTime    = 0;
  public int   limit  = 400;
  public boolean            ready      = false;

  public Actor(RaceGame gt) {owner = gt;}
  
  /**
   * x is the sprite's centre X and y its bottom edge; the top-left corner is derived from them.
   * With x 60, y 100 and a 20 by 30 frame, left is 50 and top is 70. sprite must be set before
   * this call. speed and topSpeed go into endPoint.
   */
  public final void setup(int x, int y, int time, int speed, int topSpeed,byte roadIndex, boolean animate)
  {
    centerY = y;
    centerX = x;
    top = centerY - sprite.frameHeight;
    left = centerX - sprite.frameWidth / 2;
    startTime = time;
    startX = left;
    startPoint = new Gauge(left);
    endPoint = new Gauge(top);
    endPoint.value = speed;
    endPoint.maxValue = topSpeed;

    sprite.setFrame(roadIndex);
    sprite.x = this.left;
    sprite.y = this.top;

    this.roadIndex = roadIndex;
  }
  public final void save()
  {
    savedState = this.state;
    // The current sprite frame is kept in roadIndex so that restore can bring it back.
    roadIndex = (byte)sprite.frame;
  }
  public final void restore()
  {
    this.state = savedState;
    sprite.setFrame(this.roadIndex);
  }
  public final byte distanceTo(Actor entity){
    return this.sprite.checkCollision(entity.sprite);
  }
}
