import java.io.InputStream;
import java.util.Random;

/*******************************************************************************************
 * Clase que está encagada de leer el archivo de texto de recursos definido y informado en *
 * los constructores de <code> Resources </code>									       *
 ******************************************************************************************/
public final class Resources 
{
	// Objeto parseador de datos.
	private static LineReader parser = null;
	
	// Cadena con los códigos de los escenarios.
	public static String fontChars;
	public static String layoutCode;
	
	
	// Tabla de longitudes usada por el juego.
	public static final int[] glyphWidths = {
		
		3, 6, 5, 5, 6,
		5, 5, 6, 6, 3,
		5, 6, 4, 7, 6,
		6, 6, 5, 6, 6,
		5, 6, 4, 5, 6,
		7, 4, 6, 4, 4,
		3, 6, 6, 3, 3,
		2, 3, 2, 5, 6,
		5, 5, 5, 3, 5,
		5, 5, 5, 5, 5,
		5, 5, 5
	};

	/*+++++++++++++++++++++++++++++++++++++++++++++++++++
	 | OPCIONES:
	 | values -> Arreglo con los valores de todas las opciones extraidas del archivo de configuración
	 | labels -> Arreglo con los labels de todas las opciones extraidas del archivo de configuración
	 | extras -> Arreglo con las unidades de medidas de todas las opciones extraidas del archivo de configuración
	 +++++++++++++++++++++++++++++++++++++++++++++++++++*/
	public static String[] values;
	public static String[] labels;
	public static String[] extras;
	
	
	// Labels del menú principal (Título y opciones del menú).
	public static String
		gameTitle;
	
	/**
	 * The length of this array and of each String array below fixes how many lines loadStrings
	 * reads for it.
	 */
	public static String[]
	    optionsMenuMain		   = new String[4],
		helpItems		   = new String[3];
	
	// Labels del cuadro de configuración (título y opciones).
	public static String 
		configTitle;
	
	public static String[]
        configOptions			= new String[3];
		
	// Label del cuadro de configuración -> Sonido (título y opciones).
	public static String 
		soundTitle;
	
	public static String[]
		soundOptions			= new String[2];
	
	// Label del cuadro de configuración -> Dificultad (título y opciones).
	public static String 
		difficultyTitle;
	
	public static String[]
		difficultyOptions		= new String[3];
	
	// Labels del menú de juego.
	public static String[] 
	    gameMenuOptions			= new String[4];
	
	// Labels del menú de partida (título y opciones).
	public static String 
		partidaTitle;
	
	public static String[]
		partidaOptions			= new String[2];
	
	public static String[]
	    softKeyButtons     = new String[11];

	// Labels especiales del juego.
	public static String 		
		exitPrompt, loadingText, websiteUrl, unlockedLabel,
	    progressHeader, creditsLabel, positionLabel, extraLabel8, 
	    travelLabel, carsTitle, roadLabel, lapsLabel,
	    levelWord, priceWord, finishText, extraLabel16,
	    rewardLabel;

	public static String 
		profileText, newProfileText, deleteProfileText, confirmText,
		fullProfileText, emptyText, containsProfileText, emptyNameText,
		rankingMenuText, scoreText, nameText, noExistText;
	
	public static String[]
		rankingMenuTexts	= new String[2], 
	    initProfileMenuTexts= new String[3],
	    deleteMenuTexts     = new String[2];
	
	// Arreglo de nombres de ciudades.
	public static String[]
		cityNames			= new String[6];
	
	// Arreglo de nombres de apariencia de carro.
	public static String[] 
		carAppearances		= new String[4];
	
	// Arreglo de nombres de carros.
	public static String[]
		carNames			= new String[4];
	
	public static String[]
		levelNames			= new String[7];
	
	// Arreglo de nombres de zonas.
	public static String[]
		cityZones			= new String[4];
	
	public static String[]
		welcomeTexts		= new String[8],
	    helpTexts           = new String[10],
	    aboutTexts          = new String[5];
	
	
	// Constantes del juego (ver initConstants).
	public static int 
		menuTop,
		menuTopPercent,
		titleHeightPercent;
	
	/**
	 * These stay 0 until initConstants runs.
	 */
	public static int
		titleHeight,
		topMarginPercent,
		itemSpacing,
	    titleTopPercent,
		itemSizePercent,
		listMinPercent,
		buttonAreaHeightPercent,
		labelMarginPercent,
		bottomMarginPercent,
		loadingBarWidthPercent,
		buttonTopPercent,
		loadingBarOffsetPercent;
		
	/*+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 | Nombres de los objetos secundarios.
	 +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
	private static  String[] housePaths = {
		"/obj_casa1", "/obj_casa2", "/obj_casa3", "/obj_casa4", "/obj_casa5"
	};	
	private static  String[] treePaths = {
		"/obj_arboles1", "/obj_arboles2", "/obj_arboles3", "/obj_arboles4"
	};
	
	// Tipos de árboles pequeños:
	private static  String[] treeSmallPaths ={
		"/obj_arbol1", "/obj_arbol2", "/obj_arbol3", "/obj_arbol4", "/obj_arbol5"
	};

	/**
	 * These single paths are shared by several rows of sceneObjectTable. Each row lists four
	 * objects in columns 0 to 3, a panel in column 4 and a floor or object in column 5.
	 */
	private static  String bushPath			= "/obj_bush";
	private static  String millPath			= "/obj_molino";
	private static  String cactusPath		= "/obj_cactus";
	private static  String workPath			= "/obj_obras";
	private static  String tankPath			= "/obj_cuba";
	private static  String signPath			= "/obj_senal2";
	private static  String palmPath			= "/obj_palmera";
	private static  String rockPath			= "/obj_piedra1";
		
	// Postes eléctricos.
	private static  String electricPostPath		= "/obj_electic_post";
		
	private static  String carWashPath		= "/obj_carwash";
	private static  String alcovePath		= "/obj_alcove";
	private static  String tirePath			= "/obj_neumaticos";
	private static  String barrelPath		= "/obj_barriles";
	
	//	Paneles.
	private static  String[] carPanelPaths = {
		"/obj_hyundai_panel1", "/obj_hyundai_panel2", "/obj_hyundai_panel3"
	};
	
	/*++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 | nombres de los cielos
	 | +++++++++++++++++++++++++++++++++++++++++++++++++++++*/
	private static   String[] skyPaths = {
		"/cielo1", "/cielo2", "/cielo3", "/cielo4", "/cielo5", "/cielo6"
	};
		
	/*+++++++++++++++++++++++++++++++++++++++++++++++++++++
	 | Baldosas del piso.
	 +++++++++++++++++++++++++++++++++++++++++++++++++++++*/
	private static  String snowPath			= "/obj_nieve";
	/**
	 * sceneObjectTable puts these in column 5, where treePaths, bushPath or cactusPath appear in
	 * some rows instead.
	 */
	private static  String sandPath			= "/obj_arena";
	private static  String flowersPath		= "/obj_flowers";
	private static  String cornPath			= "/obj_maiz";
	
	/*++++++++++++++++++++++++++++++++++++++++++++++++++
	 | NOMBRES DE elementos de las escenas 
	 | cada arreglo guarda dos escenas y su trozo de escena.
	 +++++++++++++++++++++++++++++++++++*/
	private static  String[] forestScenePaths = {
		"/esc_bosque1", "/esc_bosque2", "/esc_trozito_bosque"
	};
	/**
	 * Like forestScenePaths, this holds two scenes followed by the chunk. sceneObjectTable reads
	 * them into columns 6, 7 and 9 in that order.
	 */
	private static  String[] cityDayScenePaths = {
		"/esc_ciudad_dia", "/esc_ciudad_dia2", "/esc_trozito_ciudad_dia"
	};
	private static  String[] plainsScenePaths = {
		"/esc_llanuras", "/esc_llanuras2", "/esc_trozito_llanuras"
	};
	private static  String[] snowScenePaths = {
		"/esc_nieve", "/esc_mountain2", "/esc_trozito_nieve"
	};
	private static  String[] mountainScenePaths = {
		"/esc_mountain1", "/esc_mountain2", "/esc_trozito_mountain"
	};
	private static  String[] arabScenePaths = {
		"/esc_arabe1", "/esc_arabe1", "/esc_trozito_arabe"
	};
	private static  String[] desertScenePaths = {
		"/esc_desierto", "/esc_desierto2", "/esc_trozito_desierto"
	};
	private static  String[] cityNightScenePaths = {
		"/esc_ciudad_noche", "/esc_ciudad_noche2", "/esc_trozito_ciudad_noche"
	};
	
	/*+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 | Recursos de cada escenario: cuatro objetos, panel, piso u objeto, dos escenas, cielo y trozo de escena.
	 +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
	public static final String [][] sceneObjectTable = {
		{	// #0: bosque
			treeSmallPaths[0], treeSmallPaths[3], millPath, 
			alcovePath,	carPanelPaths[0],  bushPath, 
			forestScenePaths[0], forestScenePaths[1], skyPaths[2], forestScenePaths[2]
		},
		{	// #1: ciudad día
			tirePath, treeSmallPaths[0], 
			housePaths[0], housePaths[3],  carPanelPaths[1], flowersPath, 
			cityDayScenePaths[0], cityDayScenePaths[1], skyPaths[1], cityDayScenePaths[2]
		},
		{	// #2: llanuras
			cactusPath,	workPath, palmPath, 
			carWashPath, carPanelPaths[2], cornPath, 
			plainsScenePaths[0], plainsScenePaths[1], skyPaths[3], plainsScenePaths[2]
		},
		{	// #3: nieve
			treeSmallPaths[4], signPath, treePaths[1],
			housePaths[4], 	carPanelPaths[0], snowPath, 
			snowScenePaths[0], snowScenePaths[1], skyPaths[2], snowScenePaths[2]
		},
		{	// #4: ciudad noche
			tirePath, tankPath, bushPath, 
			barrelPath, carPanelPaths[1], sandPath, 
			cityNightScenePaths[0], cityNightScenePaths[1], skyPaths[0], cityNightScenePaths[2]
		},
		{	// #5: bosque
			bushPath, electricPostPath, millPath, 
			alcovePath,	carPanelPaths[2], treePaths[0], 
			forestScenePaths[0], forestScenePaths[1], skyPaths[3], forestScenePaths[2]
		},
		{	// #6: ciudad día
			treeSmallPaths[2], housePaths[3], treeSmallPaths[1], 
			carWashPath, carPanelPaths[0], cornPath,
			cityDayScenePaths[0], cityDayScenePaths[1], skyPaths[2], cityDayScenePaths[2]
		},
		{	// #7: montaña
			rockPath, treeSmallPaths[0], treeSmallPaths[2], 
			housePaths[4], carPanelPaths[1], snowPath, 
			mountainScenePaths[0], mountainScenePaths[1], skyPaths[5], mountainScenePaths[2]
		},
		{	// #8: árabe
			tirePath, millPath, tankPath, 
			housePaths[0], carPanelPaths[2], sandPath, 
			arabScenePaths[0], arabScenePaths[1], skyPaths[0], arabScenePaths[2]
		},
		{	// #9: bosque
			treePaths[0], treeSmallPaths[2], treePaths[0], 
			carWashPath, carPanelPaths[0], cornPath, 
			forestScenePaths[0], forestScenePaths[1], skyPaths[1], forestScenePaths[2]
		},
		{	// #10: ciudad noche
			treePaths[2], electricPostPath, barrelPath, 
			housePaths[3], carPanelPaths[1], sandPath, 
			cityNightScenePaths[0], cityNightScenePaths[1], skyPaths[2], cityNightScenePaths[2]
		},
		{	// #11: desierto
			rockPath, treeSmallPaths[1], signPath, 
			housePaths[4], carPanelPaths[2], cactusPath,
			desertScenePaths[0], desertScenePaths[1], skyPaths[0], desertScenePaths[2]
		},
		{	// #12: llanuras
			cactusPath,	rockPath, housePaths[1], 
			housePaths[0], carPanelPaths[0], cornPath,
			plainsScenePaths[0], plainsScenePaths[1], skyPaths[2], plainsScenePaths[2]
		},
		{	// #13: montaña
			housePaths[4], treeSmallPaths[0], rockPath, 
			alcovePath,	carPanelPaths[1], treePaths[0], 
			mountainScenePaths[0], mountainScenePaths[1], skyPaths[2], mountainScenePaths[2]
		},
		{	// #14: desierto
			tirePath, electricPostPath, cactusPath, 
			housePaths[0], carPanelPaths[2], flowersPath, 
			desertScenePaths[0], desertScenePaths[1], skyPaths[3], desertScenePaths[2]
		},
		{	// #15: nieve
			treeSmallPaths[4], signPath, treeSmallPaths[0], 
			barrelPath,	carPanelPaths[0], snowPath, 
			snowScenePaths[0], snowScenePaths[1], skyPaths[2], snowScenePaths[2]
		},
		{	// #16: bosque
			rockPath, housePaths[0], treeSmallPaths[3], 
			carWashPath, carPanelPaths[1], treePaths[1], 
			forestScenePaths[0], forestScenePaths[1], skyPaths[5], forestScenePaths[2]
		},
		{	// #17: ciudad noche
			bushPath, workPath, electricPostPath, 
			housePaths[2], carPanelPaths[2], sandPath,
			cityNightScenePaths[0], cityNightScenePaths[1], skyPaths[0], cityNightScenePaths[2]
		}
	};
	
	/*++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 | Posiciones de todos los objetos 
	 | {x, pista, distancia}
	 +++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
	public static final int [][][] roadSegments = {
		{	// #0
			{500,	-20,	200},
			{800,	20,	200},
			{2500,	-7,	600},
			{3500,	-5,	400},
			{4500,	15,	300},
			{5500,	-14,	200},
			{6000,	-8,	600},
			{7000,	12,	120},
			{7500,	-7,	200},
			{8000,	14,	500},
			{9200,	-6,	100}
		},
		//************************************************
		{	// #1
			{200,	-18,	100},
			{500,	9,		300},
			{1200,	-10,	600},
			{3500,	-10,	500},
			{4800,	4,	200},
			{5500,	-20,	400},
			{7100,	-4,	200},
			{7800,	10,	300},
			{8200,	-5,	300},
			{8600,	20,	500},
			{9400,	-7,	100}
		},
		//************************************************
		{	// #2
			{200,	-8,	240},
			{500,	20,	320},
			{900,	-7,	400},
			{1400,	-15,	300},
			{2000,	20,	200},
			{2500,	-20,	200},
			{2800,	-8,	300},
			{3150,	7,	200},
			{3600,	-15,	200},
			{4100,	6,	260},
			{4400,	-6,	400},
			{4900,	9,	100},
			{5100,	-8,	200},
			{5400,	-18,	200},
			{5700,	6,	300},
			{6100,	20,	350},
			{6400,	-10,	600},
			{8000,	-8,	300}
		},
		//************************************************
		{	// #3
			{400,	-18,	500},
			{1000,	9,	800},
			{3500,	-6,	600},
			{5000,	-5,	450},
			{8000,	10,	50},
			{8200,	-20,	100},
			{8400,	-8,	80},
			{8600,	20,	200},
			{9000,	-16,	300}
		},
		//************************************************
		{	// #4
			{2000,	-16,	300},
			{2600,	9,	400},
			{4000,	-8,	400},
			{4600,	-5,	200},
			{5000,	7,	100},
			{5200,	-10,	100},
			{5400,	-20,	100},
			{5600,	7,	110},
			{5800,	-20,	200},
			{6200,	10,	200},
			{6500,	-6,	300},
			{6900,	19,	300},
			{7500,	-6,	400},
			{8100,	-6,	500},
			{8700,	20,	300},
			{9400,	15,	100},
		},
		//************************************************
		{	// #5
			{600,	8,		500},
			{1200,	20,	400},
			{1800,	9,		100},
			{2000,	7,		100},
			{2200,	-6,		100},
			{2400,	-10,	100},
			{2600,	-8,		100},
			{2800,	20,		50},
			{3300,	6,			200},
			{4000,	15,	100},
			{4200,	-8,	150},
			{4500,	-16,		800},
			{8000,	-8,	300},
			{8500,	-20,	300},
			{9000,	8,	100},
			{9400,	-8,	100}
		},
		//************************************************
		{	// #6
			{500,	-20,	400},
			{1000,	6,	200},
			{1500,	-7,	300},
			{2000,	-12,	900},
			{5000,	20,	300},
			{5500,	-8,	200},
			{6000,	-9,	250},
			{6500,	20,	200},
			{7000,	-10,	800},
			{9000,	10,	300}
		},
		//************************************************
		{	// #7
			{200,	-6,	100},
			{400,	20,	100},
			{600,	8,		100},
			{800,	9,		100},
			{1000,	-9,	100},
			{1200,	-6,	100},
			{1400,	7,		200},
			{2000,	-7,	300},
			{3000,	7,	800},
			{5000,	20,	200},
			{5600,	10,	100},
			{5800,	20,	100},
			{6000,	-6,	100},
			{6200,	10,	100},
			{6400,	16,	100},
			{6600,	9,		300},
			{8000,	-20,	100},
			{8200,	-10,	200},
			{8600,	8,	200},
			{9000,	10,	100},
			{9200,	-20,	100},
			{9400,	20,	100}
		},
		//************************************************
		{	// #8
			{500,	20,	400},
			{1000,	-6,	200},
			{1500,	7,		300},
			{2000,	12,	900},
			{5000,	-20,	300},
			{5500,	8,		200},
			{6000,	9,		250},
			{6500,	-20,	200},
			{7000,	10,	800},
			{9000,	-10,	300}
		},
		//************************************************
		{	// #9
			{200,	6,		100},
			{400,	-20,	100},
			{600,	-8,	100},
			{800,	-9,	100},
			{1000,	9,	100},
			{1200,	6,		100},
			{1400,	-7,	200},
			{2000,	7,		300},
			{3000,	-7,	800},
			{5000,	-20,	200},
			{5600,	-10,	100},
			{5800,	-20,	100},
			{6000,	6,	100},
			{6200,	-10,	100},
			{6400,	-20,	100},
			{6600,	-9,	300},
			{8000,	20,	100},
			{8200,	10,	200},
			{8600,	-8,	200},
			{9000,	-10,	100},
			{9200,	19,	100},
			{9400,	-20,	50},
		},
		//************************************************
		{	// #10
			{1000,	20,	100},
			{1200,	-7,	40},
			{1400,	-8,	100},
			{1600,	-9,	200},
			{2000,	9,	100},
			{2200,	6,		100},
			{2400,	-7,	100},
			{2600,	20,	100},
			{2800,	-7,	100},
			{3000,	-8,	100},
			{3200,	-10,	50},
			{3300,	-20,	400},
			{4000,	6,	100},
			{4200,	-10,	100},
			{4400,	-16,	100},
			{4600,	-9,	800},
			{7000,	20,	200},
			{8000,	10,	200},
			{8400,	-20,	300},
			{8800,	-10,	100},
			{9100,	19,	100},
			{9400,	-20,	50}
		}
	};
	//************************************************
	
	
	/*++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 | Posiciones de todos los CARROS: {x, pista, distancia}
	 +++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
	public static final int [][][] hillSegments = {
		
		{	//	ruta #1
			{400,	7,	100},
			{500,	-3,	100},
			{1900,	-6,	50},   
			{2050,	4,	80},         
			{3700,	6,	50},
			{3760,	-2,	50},
			{5700,	4,	100},
			{5850,	-3,	90},
			{8000,	6,	100},
			{8200,	-2,	400},
		},
		
		{	//	ruta #2
			{600,	7,	400},
			{1200,	-1,	300},
			{2400,	-4,	200},
			{2900,	3,	300},
			{3400,	-5,	300},
			{3900,	-6,	400},
			{4600,	2,	100},
			{5200,	-4,	100},
			{6000,	4,	300},
			{6500,	4,	400},
			{7200,	6,	200},
			{8000,	5,	200},
		},
		
		{	//	ruta #3
			{600,	-2,	400},
			{1200,	2,	300},
			{2400,	4,	200},
			{2900,	-2,	300},
			{3400,	4,	300},
			{3900,	5,	400},
			{4600,	-4,	100},
			{5300,	4,	300},
			{6000,	-4,	300},
			{6500,	-5,	300},
			{7000,	-2,	200},
			{8000,	-4,	200},
		}
		
	};//*** ++++++++++++++++++++++++++++++++++++++++++++++++ ***//
	
	
	/*++++++++++++++++++++++++++++++++++++++++++++++++
	 | Posición (mínima y máxima) de los bonus:
	 | {mínimo de x, máximo de x, pista, ...}
	 +++++++++++++++++++++++++++++++++++*/
	public static int [][][] bonusSpawnsC = {
		{
			{1800, 2300, -1, 10, 1},
			{3300, 3800, -1, 10, 1},
			{5100, 5600, 1, 10, 1},
			{8100, 8500, 1, 10, 1}
		}
	};
	
	
	/**
	 * This uses the same five-value row shape as bonusSpawnsC, and each of these tables holds a
	 * single group. The bonus tables are not final, so any code can change their rows at run time.
	 */
	public static int [][][] bonusSpawnsD = {
		{
			{800, 1100, -1, 10, 1},
			{3500, 4000, 1, 10, 1},
			{5900, 6300, 1, 10, 1}
		}
	};
	
	
	public static int [][][] bonusSpawnsE = {
		{
			{900,	1300,	1, 		10, 1},
			{4300,	4800,	1,		10, 1},
			{6300,	6800, -1,		10, 1}
		}
	};
	
	
	/**
	 * Here the minimum and maximum x are equal, so each bonus has a fixed position. These rows
	 * also carry a sixth value that bonusSpawnsC to E lack.
	 */
	public static int [][][] bonusSpawnsF = {
		{
			{1600, 1600, 1, 10, 1, 1},
			{4100, 4100, -1, 10, 1, 1},
			{5500, 5500, -1, 10, 1, 1},
			{8300, 8300, -1, 10, 1, 1}
		}
	};
	
	/**
	 * Rows here have six values like bonusSpawnsF, but the x range is open again.
	 */
	public static int [][][] bonusSpawnsG = {
		{
			{100,	600,	0,	30,	0,	1},
			{9000,	9500,	0,	30,	0,	1},
		}
	};

	/**
	 * These rows go back to five values.
	 */
	public static int [][][] bonusSpawnsH = {
		{
			{2600,	3000,	0,	35,	0},
			{4800,	5200,	-1,	35,	0},
			{7100,	7300,	1,	35,	0},
			{7400,	7800,	0,	35,	0},
		}
	};
	
	/*+++++++++++++++++++++++++++++++++++++++++++
	 | Colores de cada escenario (RGB).
	 +++++++++++++++++++++++++++++++++++*/	
	public static final int [][] colors_A = {
		{60,100, 60, 0, 0, 1, 85, 120, 60},
		{175,155,100, 0, 0, 0,100, 100, 70},
		{175,115, 70, 0, 0, 0, 95,  40, 20},
		{200,210,210, 0, 0, 0,160, 170,170},
		{51, 51,  51, 0, 0, 0,  0,   0,  0},
		{60,100, 60, 0, 0, 1, 85, 120, 60},
		{175,155,100, 0, 0, 0,100, 100, 70},
		{90, 80, 30, 0, 0, 0,130, 120, 40},
		{51, 51,  51, 0, 0, 0,  0,   0,  0},
		{60,100, 60, 0, 0, 1, 85, 120, 60},
		{0, 0, 0, 0, 0, 0,51, 51,51},
		{160,120,90, 0, 0, 1,230, 170,130},
		{175,115, 70, 0, 0, 0,95, 40, 20},
		{90, 80, 30, 0, 0, 0,130, 120, 40},
		{160,120,90, 0, 0, 1,230, 170,130},
		{200,210,210, 0, 0, 0,160, 170,170},
		{60,100, 60, 0, 0, 1, 85, 120, 60},
		{51, 51,  51, 0, 0, 0,  0,   0,  0}
	};
	/**
	 * colors_A, colors_B and colorPairs each have 18 rows, one per entry of sceneObjectTable.
	 * Adding a scene means adding a row to all four tables at the same index.
	 */
	public static final int [][] colors_B = {
		{90,  90,  90, 0, 0, 0,110, 110, 110},
		{80 , 80 ,  80, 0, 0, 0, 110 , 110, 110},
		{80, 80 , 80 , 0, 0, 0, 110, 110 , 110},
		{155, 160, 160, 0, 0, 0,190, 195, 195},
		{100, 100, 100, 0, 0, 0, 20,  20,  20},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{155, 160, 160, 0, 0, 0, 190, 195, 195},
		{110, 110, 110, 0, 0, 0, 80, 80, 80},
		{110, 110, 110, 0, 0, 0, 80, 80, 80}
	};
	/**
	 * Each row holds two groups of three values. In rows 3 and 15 the groups differ; in every
	 * other row they repeat.
	 */
	public static final int [][] colorPairs = {
		{200, 200, 200, 200, 200, 200},
		{200, 200, 200, 200, 200, 200},
		{225, 200,  75, 225, 200,  75},
		{220, 220, 220, 255, 255, 255},
		{177, 183, 210, 177, 183, 210},
		{200, 200, 200, 200, 200, 200},
		{200, 200, 200, 200, 200, 200},
		{200, 200, 200, 200, 200, 200},
		{177, 183, 210, 177, 183, 210},
		{200, 200, 200, 200, 200, 200},
		{177, 183, 210, 177, 183, 210},
		{225, 200,  75, 225, 200,  75},
		{225, 200,  75, 225, 200,  75},
		{200, 200, 200, 200, 200, 200},
		{225, 200,  75, 225, 200,  75},
		{220, 220, 220, 255, 255, 255},
		{200, 200, 200, 200, 200, 200},
		{177, 183, 210, 177, 183, 210}
	};
	
	
	/**
	 * This is seeded from the clock once, when the class loads, and shared by every nextInt
	 * call.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	
	/***************************************************************************
	 * Constructor donde se inicializan todos los strings de recursos.
	 * @param txtLang Nombre del archivo de recursos del lenguaje.
	 **************************************************************************/
	public Resources(String txtLang) {
		  // A Resources instance only fills the shared static fields, so building a second one
		  // overwrites every text loaded by the first.
		  String filename;
		  
		  parser = null;
		  parser = new LineReader();
		  // A null language name falls back to /unicode.txt; otherwise "es" becomes "/es.txt". The
		  // leading slash makes getResourceAsStream search from the classpath root instead of this
		  // class's package.
		  filename = (txtLang != null) ? "/" + txtLang + ".txt" : "/unicode.txt";
		  // getResourceAsStream returns null when no such file exists.
		  InputStream is = getClass().getResourceAsStream(filename);
		  parser.load(null, is, 1800, 131);
		  // loadStrings reads through the static parser, so it must run after load and before the
		  // next line clears the field.
		  loadStrings();
		  parser = null;
	}

	/***************************************************************************
	 * Procedimiento que se encarga de extraer del txt de configuración los rangos y
	 * las unidades de medidas de cada valor modificable en configuración.
	 * El método devuelve el número de opciones.     
	 ***************************************************************************************/
	public static byte loadData(InputStream stream)
	{
		// Parseador de información del txt.
		parser = new LineReader();
		parser.load(null, stream, 150, 22);

		// Número de opciones modificables.
		byte num_opciones;

		// Número de líneas leídas.
		int count = parser.count;

		// Arreglo de mensajes extraidos del txt.
		StringBuffer[] mensajes = new StringBuffer[count];

		// Se obtienen los mensajes del txt.
		for (int i = 1; i < count; i++)
		{
			// creación del mensaje.
			mensajes[i] = new StringBuffer();

			// Se asigna el mensaje.
			mensajes[i].append(parser.getLine(i));	
		}

		/*------------------------------------------------------
		| contador de lineas: 
		| linea del número de opciones = 2
		| línea de los labels, rangos y medidas = 3
		--------------------------------------------------------*/
		int L = 0, i=0, cont_config = 0;

		// Número de opciones modoficables.
		String numero_rangos = "";

		// Extracción del número genérico.
		while(mensajes[2].charAt(i) != ',')
		{
			numero_rangos =new StringBuffer().append(numero_rangos).append(mensajes[2].charAt(i)).toString();
			i++;
		}

		// Se crean las opciones modificables vacías.

		num_opciones = (byte) Integer.parseInt(numero_rangos);
		// Each call replaces the three shared arrays, so a second call discards the options of the
		// first. The option count goes through a byte cast, so it must be at most 127 to keep its
		// value.
		values = new String[num_opciones];
		labels = new String[num_opciones];
		extras = new String[num_opciones];

		// Se accede a la cantidad de rangos modificables.
		i++;

		// Se extrae la cantidad de rangos que se le debe colocar a todas las opciones.
		numero_rangos = ""; 
		while(i < mensajes[2].length()){
			numero_rangos = new StringBuffer().append(numero_rangos).append(mensajes[2].charAt(i)).toString();
			i++;
		}

		// Se carga el número de rangos.
		byte n_rangos = (byte) Integer.parseInt(numero_rangos);

		// Se cargan todos los rangos modificables en configuración.
		for(i = 0; i < values.length; i++)

			// Se carga el dato correspondiente a los rangos de cada valor en configuración.
			for(L = 0; L < n_rangos; L++)
			{
				// Número de la línea de la que se extrae el dato.
				cont_config = (byte) (i * n_rangos + L + 3);

				// mensajes[0] is never filled, but option lines start at 3, so it is not read
				// here. cont_config also goes through a byte cast, so these line indexes hold only
				// up to 127. Every option line is printed as it is read.
				System.out.println("Data["+cont_config+"]: "+mensajes[cont_config].toString());

				// Se almacena el label de la opción.
				if(L == 0)
					labels[i] = mensajes[cont_config].toString();

				// Se almacena el valor de la opción.
				else if(L == 1)					
					values[i] = mensajes[cont_config].toString();

				// Se almacena las unidades de medidas.
				else if(L == 2)
					extras[i] = mensajes[cont_config].toString();
			}

		// Se destruye el parser.
		parser = null;

		// Se retorna el número de opciones modificables.
		return num_opciones;
	}

	// Inicialización de constantes de juego.
	public static void initConstants()
	{
		// Until this runs, all of these fields are 0. menuTop and titleHeight are not set here;
		// GameCanvas works them out from the screen height.
		menuTopPercent = 8;
		titleHeightPercent = 5;
		topMarginPercent = 4;
		itemSpacing = 20;
		titleTopPercent = 16;
		itemSizePercent = 5;
		listMinPercent = 12;
		buttonAreaHeightPercent = 15;
		labelMarginPercent = 1;
		bottomMarginPercent = 85;
		loadingBarWidthPercent = 86;
		buttonTopPercent = 52;
		loadingBarOffsetPercent = 45;
	}

	/*---------------------------------------------------------
	| Carga de los textos del archivo de recursos.
	---------------------------------------------------------*/
	private static void loadStrings()
	{
		int P = 2;		// Línea actual del archivo de recursos.
		int cont_log_apariencia;
		/*----------------------------------------
		 | título principal.
		 | ++++++++++++++++++++++*/

		gameTitle = parser.getLine(2);			// Nombre del juego.

		/*-----------------------------
		 | Menú principal.
		 * ------------------------------*/

		for(int cont1 = 0; cont1 < optionsMenuMain.length; cont1++)
		{
			optionsMenuMain[cont1] = parser.getLine(++P);	// Opciones del menú principal.
			System.out.println("OptionsMenuMain["+cont1+"] > "+optionsMenuMain[cont1]);
		}

		for(cont_log_apariencia = 0, P++; cont_log_apariencia < helpItems.length; cont_log_apariencia++)
			helpItems[cont_log_apariencia] = parser.getLine(++P);

		/*--------------------------------------------
		| menú de juego.
		| +++++++++++++++++++++++++++++++++++*/

		for(cont_log_apariencia = 0, P++; cont_log_apariencia < gameMenuOptions.length; cont_log_apariencia++)
		{
			gameMenuOptions[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("OptionsMenuJuego["+cont_log_apariencia+"] > "+gameMenuOptions[cont_log_apariencia]);
		}

		/*--------------------------------------------
		| Cuadro de dialogo de configuración.
		| ++++++++++++++++++++++++++++++++++++*/

		// Labels del cuadro de configuración.
		configTitle = parser.getLine(++P);

		// Opciones del cuadro de configuración.
		for(cont_log_apariencia = 0; cont_log_apariencia < configOptions.length; cont_log_apariencia++)
		{
			configOptions[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("OptionsMenuConfig["+cont_log_apariencia+"] > "+configOptions[cont_log_apariencia]);
		}

		// Labels del cuadro de sonido.
		soundTitle = parser.getLine(++P);

		// Opciones del cuadro de sonido.
		for(cont_log_apariencia = 0; cont_log_apariencia < soundOptions.length; cont_log_apariencia++)
		{
			soundOptions[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("OptionsConfigSound["+cont_log_apariencia+"] > "+soundOptions[cont_log_apariencia]);
		}

		// Labels del cuadro de dificultad.
		difficultyTitle = parser.getLine(++P);

		// Opciones del cuadro de dificultad.
		for(cont_log_apariencia = 0; cont_log_apariencia < difficultyOptions.length; cont_log_apariencia++)
		{
			difficultyOptions[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("OptionsConfigDif["+cont_log_apariencia+"] > "+difficultyOptions[cont_log_apariencia]);
		}

		// Labels del menú de partida.
		partidaTitle = parser.getLine(++P);

		// Opciones del menú de partida.
		for(cont_log_apariencia = 0; cont_log_apariencia < partidaOptions.length; cont_log_apariencia++)
		{
			partidaOptions[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("OptionsMenuPartida["+cont_log_apariencia+"] > "+partidaOptions[cont_log_apariencia]);
		}

		for(cont_log_apariencia = 0; cont_log_apariencia < softKeyButtons.length; cont_log_apariencia++)
		{
			softKeyButtons[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("BtnSoftKey["+cont_log_apariencia+"] > "+softKeyButtons[cont_log_apariencia]);
		}

		/*-------------------------------------
		 | labels extras
		 | +++++++++++++++++++++++++++++++++++++++++++++++++++*/
		exitPrompt = parser.getLine(++P);
		loadingText = parser.getLine(++P);
		websiteUrl = parser.getLine(++P);


		/*--------------------------------------
		 | elementos del cuadro de perfiles.
		 | +++++++++++++++++++++++++++++++++++++++++++++++++++*/

		// Se ignora una línea en el txt de recursos.
		P++;

		// Texto para perfiles ya creados.
		profileText = parser.getLine(++P);
		System.out.println("C_PROFILE > "+profileText);

		// Texto para crear un nuevo perfil.
		newProfileText = parser.getLine(++P);
		System.out.println("C_NEW_PROFILE > "+newProfileText);

		// Texto para borrar un perfil.
		deleteProfileText = parser.getLine(++P);
		System.out.println("C_DELETE_PROFILE > "+deleteProfileText);

		// Texto de confirmación.
		confirmText = parser.getLine(++P);
		System.out.println("C_CONFIRM > "+confirmText);

		// Texto para avisar que los perfiles están llenos.
		fullProfileText = parser.getLine(++P);
		System.out.println("C_FULL_PROFILE > "+fullProfileText);

		// Texto de vacío.
		emptyText = parser.getLine(++P);
		System.out.println("C_EMPTY > "+emptyText);

		// Avisa que ya hay un perfil con el mismo nombre.
		containsProfileText = parser.getLine(++P);
		System.out.println("C_IS_CONTAINS_PROFILE > "+containsProfileText);

		// Permite indicar que el nombre introducido está vacío.
		emptyNameText = parser.getLine(++P);
		System.out.println("C_IS_EMPTY_NAME > "+emptyNameText);

		// Título del cuadro de ranking de puntuaciones.
		rankingMenuText = parser.getLine(++P);
		System.out.println("C_MENU_RANKING > "+rankingMenuText);

		// Texto de puntuación.
		scoreText = parser.getLine(++P);
		System.out.println("C_SCORE > "+scoreText);

		// Texto de nombre.
		nameText = parser.getLine(++P);
		System.out.println("C_NAME > "+nameText);

		// Texto para indicar que no existe.
		noExistText = parser.getLine(++P);
		System.out.println("C_NO_EXISTE > "+noExistText);

		// Opciones del cuadro de ranking.
		for(cont_log_apariencia = 0; cont_log_apariencia < rankingMenuTexts.length; cont_log_apariencia++)
		{
			rankingMenuTexts[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("T_MENU_RANKING["+cont_log_apariencia+"] > "+rankingMenuTexts[cont_log_apariencia]);
		}

		// Opciones del cuadro de inicialización de perfil.
		for(cont_log_apariencia = 0; cont_log_apariencia < initProfileMenuTexts.length; cont_log_apariencia++)
		{
			initProfileMenuTexts[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("T_MENU_INIT_PROFILE["+cont_log_apariencia+"] > "+initProfileMenuTexts[cont_log_apariencia]);
		}

		// Opciones del cuadro de borrado de perfil.
		for(cont_log_apariencia = 0; cont_log_apariencia < deleteMenuTexts.length; cont_log_apariencia++)
		{
			deleteMenuTexts[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("T_MENU_DELETE["+cont_log_apariencia+"] > "+deleteMenuTexts[cont_log_apariencia]);
		}

		/***********************************************
		 * Labels extras del juego (algunas líneas se ignoran).
		 * **********************************************/
		unlockedLabel = parser.getLine(++P);
		P++;
		progressHeader = parser.getLine(++P);
		creditsLabel = parser.getLine(++P);
		positionLabel = parser.getLine(++P);
		extraLabel8 = parser.getLine(++P);
		P++;
		travelLabel = parser.getLine(++P);
		carsTitle = parser.getLine(++P);
		P++;
		roadLabel = parser.getLine(++P);
		lapsLabel = parser.getLine(++P);
		levelWord = parser.getLine(++P);
		priceWord = parser.getLine(++P);
		finishText = parser.getLine(++P);
		extraLabel16 = parser.getLine(++P);
		rewardLabel = parser.getLine(++P);

		/*-----------------------------------------
		 | Nombre de las ciudades
		 | +++++++++++++++++++++++++++++++++++++++++++++++++++*/

		for(cont_log_apariencia = 0; cont_log_apariencia < cityNames.length; cont_log_apariencia++)
		{
			cityNames[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("NameCity["+cont_log_apariencia+"] > "+cityNames[cont_log_apariencia]);
		}

		/*---------------------------------------
		 | Apariencias de los carros.
		 | +++++++++++++++++++++++++++++++++++++++++++++++++++++++*/

		for(cont_log_apariencia = 0; cont_log_apariencia < carAppearances.length; cont_log_apariencia++)
		{
			carAppearances[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("AparienciaCar["+cont_log_apariencia+"] > "+carAppearances[cont_log_apariencia]);
		}

		/*---------------------------------------
		 | Nombres de los carros.
		 | +++++++++++++++++++++++++++++++++++++++++++++++++++++++*/

		for(cont_log_apariencia = 0; cont_log_apariencia < carNames.length; cont_log_apariencia++)
		{
			carNames[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("NameCar["+cont_log_apariencia+"] > "+carNames[cont_log_apariencia]);
		}

		/*---------------------------------------
		 | Texto Nivel.
		 | +++++++++++++++++++++++++++++++++++++++++++++++++++++++*/

		for(cont_log_apariencia = 0; cont_log_apariencia < levelNames.length; cont_log_apariencia++)
		{
			levelNames[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("LEVEL["+cont_log_apariencia+"] > "+levelNames[cont_log_apariencia]);
		}

		/*---------------------------------------
		 | Nombre de las zonas.
		 | +++++++++++++++++++++++++++++++++++++++++++++++++++++++*/

		for(cont_log_apariencia = 0; cont_log_apariencia < cityZones.length; cont_log_apariencia++)
		{
			cityZones[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("ZonaCity["+cont_log_apariencia+"] > "+cityZones[cont_log_apariencia]);
		}

		/*---------------------------------------
		 | Textos de bienvenida.
		 | +++++++++++++++++++++++++++++++++++++++++++++++++++++++*/

		for(cont_log_apariencia = 0; cont_log_apariencia < welcomeTexts.length; cont_log_apariencia++)
		{
			welcomeTexts[cont_log_apariencia] = parser.getLine(++P);
			System.out.println("TextoBienvenida["+cont_log_apariencia+"] > "+welcomeTexts[cont_log_apariencia]);
		}

		// Textos de ayuda.
		for(int i = 0; i < helpTexts.length; i++)
		{
			helpTexts[i] = parser.getLine(++P);
			System.out.println("TextoAyuda["+i+"] > "+helpTexts[i]);
		}

		// Textos acerca del juego.
		for(int i = 0; i < aboutTexts.length; i++)
		{
			aboutTexts[i] = parser.getLine(++P);
			System.out.println("TextoAbout > "+aboutTexts[i]);
		}

		// Se extrae el código del escenario (dos líneas consecutivas).
		String codigo_escena_1 = parser.getLine(++P);
		String codigo_escena_2 = parser.getLine(++P);
		layoutCode = new StringBuffer().append(codigo_escena_1).append(codigo_escena_2).toString();
	}

	/***************************************************************************
	 * Método para separar el código que se extrae del archivo de texto de 
	 * recursos y genera los escenarios respectivos.
	 * @return Códigos de los escenarios.
	 *************************************************************************/
	public static char[][] splitLayout()
	{
		// layoutCode must be set by a Resources constructor before this runs, or the first charAt
		// throws NullPointerException. It must also hold at least 34 characters, because the
		// second table below reads through index 33. Index 0 is never read. Rows 5 and 7 have four
		// characters and the rest have three, so callers cannot assume a fixed row length.
		char[][] layouts = 
			{
				{
					layoutCode.charAt(1), layoutCode.charAt(2), layoutCode.charAt(3)
				},
				{
					layoutCode.charAt(4), layoutCode.charAt(5), layoutCode.charAt(6)
				},
				{
					layoutCode.charAt(7), layoutCode.charAt(8), layoutCode.charAt(9)
				},
				{
					layoutCode.charAt(10), layoutCode.charAt(11), layoutCode.charAt(12)
				},
				{
					layoutCode.charAt(13), layoutCode.charAt(14), layoutCode.charAt(16)
				},
				{
					layoutCode.charAt(17), layoutCode.charAt(18), layoutCode.charAt(19), layoutCode.charAt(20)
				},
				{
					layoutCode.charAt(21), layoutCode.charAt(22), layoutCode.charAt(23)
				},
				{
					layoutCode.charAt(24), layoutCode.charAt(25), layoutCode.charAt(26), layoutCode.charAt(27)
				}
			};

		// Distribución alternativa de cuatro caracteres; se construye pero no se devuelve.
		char[][] layoutsAlt = 
			{
				{
					layoutCode.charAt(1), layoutCode.charAt(2), layoutCode.charAt(3), layoutCode.charAt(4)
				},
				{
					layoutCode.charAt(5), layoutCode.charAt(6), layoutCode.charAt(8), layoutCode.charAt(9)
				},
				{
					layoutCode.charAt(10), layoutCode.charAt(11), layoutCode.charAt(12), layoutCode.charAt(13)
				},
				{
					layoutCode.charAt(14), layoutCode.charAt(15), layoutCode.charAt(16), layoutCode.charAt(17)
				},
				{
					layoutCode.charAt(18), layoutCode.charAt(19), layoutCode.charAt(20), layoutCode.charAt(21)
				},
				{
					layoutCode.charAt(22), layoutCode.charAt(23), layoutCode.charAt(24), layoutCode.charAt(25)
				},
				{
					layoutCode.charAt(26), layoutCode.charAt(27), layoutCode.charAt(28), layoutCode.charAt(29)
				},
				{
					layoutCode.charAt(30), layoutCode.charAt(31), layoutCode.charAt(32), layoutCode.charAt(33)
				}
			};
		
		// Each call builds new arrays from layoutCode, so callers may change the result without
		// affecting later calls.
		return layouts;
	}

	/***************************************************************************
	 * Método para generar un número al azar usando la libería java.util.Random.
	 * @param min límite mínimo.
	 * @param max límite máximo.
	 * @return Número al azar.
	 * @see java.util.Random
	 **************************************************************************/
	public static final int nextInt(int min, int max)
	{
		// max must not be less than min. The result runs from min to max inclusive. For example,
		// nextInt(2, 5) takes abs(random.nextInt() % 4) and adds 2, which gives 2 to 5. When max
		// equals min - 1 the divisor is zero and % throws ArithmeticException.
		return  (min + java.lang.Math.abs(random.nextInt() % (max - min + 1)));
	}
}//end clase
