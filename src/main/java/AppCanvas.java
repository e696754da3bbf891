/*
 * Drives a game's startup, menus and saved progress on top of MainCanvas. onStart shows the
 * splash, loads the saved record and languages, and reads the packed resource "/l" into images,
 * level tables and GameEngine settings. It then reads SoundPlayer templates from "/spr" and calls
 * onInit, which builds the shared SoundPlayer instances and so needs those templates first.
 * Afterwards createScreen builds each menu by screen id, handleCommand maps item commands to
 * screens or to openLevel, and afterDraw and clearScreen paint extra content per screen id.
 * Progress lives in static fields that unlockLevel and recordScore update, readState and
 * writeState persist, and getCompletedCount and pageFor summarize.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The progress fields are static, so they are shared by every instance and survive screen changes;
 * the level arrays are sized by levelCount.
 */
public final class AppCanvas extends MainCanvas
{
  /**
   * Highest unlocked level, 1-based, so levelFlags and levelGroups are read at currentLevel - 1;
   * unlockLevel caps it at 11, and at 2 in demo mode.
   */
  private static int currentLevel = 1;
  /**
   * Stays 0 until readState or onStart sets it; onStart allocates the level arrays only while it
   * is still 0, so arrays loaded from a saved record are kept.
   */
  private static int levelCount = 0;
  static int levelIndex;
  /**
   * One byte per level; a negative value marks a level with no entry, which unlockLevel skips and
   * the group lists leave out, otherwise value + 11 indexes the level's name in helpText.
   */
  private static byte[] levelFlags;
  /**
   * Group number per level; group + 7 indexes the group title in helpText, and screens 69 to 72
   * list groups 0 to 3.
   */
  private static byte[] levelGroups;
  /**
   * -1 means no top SoundPlayer; only a key 0 entry in "/l" sets it.
   */
  static int topSpriteIndex = -1;
  public static int startLevel = -1;
  private static SoundPlayer topSprite;
  private static int bottomSpriteIndex;
  private static SoundPlayer bottomSprite;
  private static int pairSpriteIndex;
  private static SoundPlayer[] pairSprites;
  /**
   * Time recorded per level, where 0 means the level has no result yet; recordScore keeps the
   * smallest time on later runs.
   */
  private static int[] levelScores;
  /**
   * Target time per level in timed modes, or -1 for modes 1, 3 and 8, which getCompletedCount uses
   * to choose how it reads levelData.
   */
  private static int[] levelBest;
  /**
   * Four bytes per level at index level * 4: doneB, totalB, doneA, totalA for modes 1, 3 and 8,
   * and otherwise only the first byte, holding 3 minus the shields left.
   */
  private static byte[] levelData;
  /**
   * Set by unlockLevel and read by setContinueMenuItem to choose where Continue leads after a
   * result.
   */
  private static boolean levelAdvanced;
  /**
   * Highest bonus level number unlocked, 27 to 31, or 0 when none is unlocked; screen 75 lists
   * bonus entries up to it.
   */
  private static int maxBonus = 0;
  /**
   * Filled when screen 68 is built and read by afterDraw for that screen, so the screen must be
   * created before it is drawn.
   */
  private String[] detailLines = null;

  public AppCanvas(final GMIDlet midlet)
  {
    super(midlet);
  }

  /**
   * Loads image sets 16 and 17 and builds the top, bottom and pair SoundPlayer instances from
   * SoundPlayer.templates, so it needs onStart to have read "/spr". An IOException from "/mi" is
   * swallowed and leaves those image slots unset.
   */
  public final void onInit()
  {
    super.onInit();
    final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/mi"));

    try
    {
      // The same two slots that releaseMenuImages clears.
      for (int i = 16; i <= 17; ++i)
      {
        GMIDlet.loadImageSet(dataInputStream, GMIDlet.images, GMIDlet.imageSizes, i, -1, false);
      }
      dataInputStream.close();
    }
    catch (final IOException e)
    {
    }

    // Runs only when "/l" gave a key 0 entry; the index is reserved so SoundPlayer keeps it
    // loaded.
    if (topSpriteIndex >= 0)
    {
      (topSprite = new SoundPlayer(SoundPlayer.templates[topSpriteIndex])).load();
      topSprite.setLooping(true);
      topSprite.setFrame(0);
      SoundPlayer.reserve(topSpriteIndex);
    }

    // The null check keeps later onInit calls from rebuilding the bottom instance, which
    // releaseMenuImages never clears.
    if (bottomSprite == null)
    {
      (bottomSprite = new SoundPlayer(SoundPlayer.templates[bottomSpriteIndex])).load();
      bottomSprite.setLooping(true);
      bottomSprite.setFrame(0);
      bottomSprite.draw();
      SoundPlayer.reserve(bottomSpriteIndex);
    }

    // Slot 0 holds the template object itself at frame 0, slot 1 a new instance at frame 1;
    // afterDraw uses frame 0 for a goal met and frame 1 for one missed. After releaseMenuImages
    // nulls the array, the next onInit rebuilds it.
    if (pairSprites == null)
    {
      (pairSprites = new SoundPlayer[2])[0] = SoundPlayer.templates[pairSpriteIndex];
      pairSprites[0].load();
      pairSprites[0].setLooping(true);
      pairSprites[0].setFrame(0);
      pairSprites[0].draw();
      pairSprites[1] = new SoundPlayer(SoundPlayer.templates[pairSpriteIndex]);
      pairSprites[1].load();
      pairSprites[1].setLooping(true);
      pairSprites[1].setFrame(1);
      pairSprites[1].draw();
      SoundPlayer.reserve(pairSpriteIndex);
    }

    // Called after all reserve calls so every reservation made above is included.
    SoundPlayer.refreshAll();
  }

  /**
   * Appends the current language suffix to the base path and reads a single image; returns null
   * when reading throws an IOException.
   */
  protected final Image resolveUrl(final String url)
  {
    Image image = null;
    final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(url + languages[languageIndex]));

    try
    {
      image = GMIDlet.readImage(dataInputStream);
      dataInputStream.close();
    }
    catch (final IOException e)
    {
    }

    return image;
  }

  /**
   * Releases the menu image slots and the top and pair SoundPlayer instances along with their
   * reservations; bottomSprite stays loaded.
   */
  public static void releaseMenuImages()
  {
    for (int i = 16; i <= 17; i++)
    {
      GMIDlet.images[i] = null;
    }

    GMIDlet.images[20] = null;

    if (topSpriteIndex >= 0)
    {
      topSprite = null;
      SoundPlayer.release(topSpriteIndex);
    }

    if (pairSpriteIndex >= 0)
    {
      pairSprites = null;
      SoundPlayer.release(pairSpriteIndex);
    }

    SoundPlayer.refreshAll();
  }

  /**
   * Runs the whole startup in order, showing the splash first, and returns only once the state has
   * reached STATE_MENU and the first screen is open.
   */
  protected final void onStart()
  {
    // The same start time is handed to every splashTimedOut call below.
    final long startMs = System.currentTimeMillis();
    this.state = STATE_SPLASH;
    loadSplash();
    flushRepaint();
    loadRecord();
    // Kept for openFirstScreen at the end, which receives whether a language must be asked for.
    final boolean askLanguage = initLanguages();

    try
    {
      final Image languageTitle = this.resolveUrl("/title__" );
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream( "/l" ) );
      // The first byte is the image count for allocateImages; the second byte is read and
      // discarded.
      final byte imageCount = stream.readByte();
      stream.readByte();
      GMIDlet.allocateImages( imageCount );
      int i = 0;

      // Image 0 is still read from the stream so that the stream stays at the next entry, even
      // though the localized title then takes its slot.
      GMIDlet.loadImageAt( stream, i++ );

      // the localized title replaces the first image
      GMIDlet.images[ 0 ] = languageTitle;

      GMIDlet.loadImageAt( stream, i++ );

      while( i < imageCount )
      {
         GMIDlet.loadImageAt( stream, i++ );
      }

      // Image 4 is the badge drawn only in demo mode by drawLoading and clearScreen, so it is
      // dropped otherwise.
      if( !demoMode )
      {
         GMIDlet.images[ 4 ] = null;
      }

      GMIDlet.images[ 20 ] = this.resolveUrl( "/subtitle__" );
      ( GMIDlet.hudCounts = new int[2] )[0] = GMIDlet.getImageWidth( 5 ) / 12;
      // Each HUD count is an image width divided by 12 with integer division, so a width of 120 or
      // 131 gives 10; slot 0 uses image 5 and slot 1 image 15.
      GMIDlet.hudCounts[1] = GMIDlet.getImageWidth( 15 ) / 12;
      // readState, reached through loadRecord, may already have sized the arrays from the saved
      // record; the count byte is consumed in both branches so the later reads stay aligned.
      if( levelCount == 0 )
      {
         levelScores = new int[ levelCount = stream.readByte() ];
         levelBest = new int[ levelCount ];
         levelData = new byte[ 4 * levelCount ];
      }
      else
      {
        stream.readByte();
      }
      // Navigator reads its own section, so the fields after it depend on it consuming exactly
      // that section.
      Navigator.load( stream );
      stream.readShort();
      GameEngine.startColumn = stream.readByte();
      GameEngine.startRow = stream.readByte();
      stream.readShort();
      // The byte is read unsigned and shifted left by five, so a stored 3 gives a time
      // limit of 96 and 255 gives 8160.
      GameEngine.timeLimit = ( stream.readByte() & 0xFF ) << 5;
      GameEngine.stageCount = stream.readByte();
      GameEngine.gridSize = stream.readByte();
      // Both level tables are prefixed by a short length and read in full.
      levelFlags = new byte[ stream.readShort() ];
      stream.readFully( levelFlags );
      levelGroups = new byte[ stream.readShort() ];
      stream.readFully( levelGroups );
      bottomSpriteIndex = stream.readByte();
      pairSpriteIndex = stream.readByte();
      int entryCount = stream.readShort();

      // Entries are key/value byte pairs; key 0 sets the top sprite index, key 1 the start level,
      // and any other key has its value byte skipped.
      while( --entryCount >= 0 )
      {
        final int key = stream.readByte();

        switch( key )
        {
          case 0 :
            topSpriteIndex = stream.readByte();
          break;
          case 1 :
            startLevel = stream.readByte();
          break;
          default :
            stream.readByte();
        }
      }
      final short skipCount = stream.readShort();
      // skipped entries: byte, byte, short
      for( int n = 0; n < skipCount; n++ )
      {
        stream.readByte();
        stream.readByte();
        stream.readShort();
      }
      stream.close();
      // "/spr" holds a capacity byte, data read by readAll, a short template count and then each
      // template in index order.
      final InputStream inputStream = this.getClass().getResourceAsStream( "/spr" );
      try
      {
        final DataInputStream spriteStream = new DataInputStream( inputStream );
        // Masked so a stored byte above 127 stays positive, for example 200 rather than -56.
        SoundPlayer.setCapacity( spriteStream.readByte() & 0xFF );
        SoundPlayer.readAll( spriteStream );
        final short spriteCount;
        SoundPlayer.setCount( spriteCount = spriteStream.readShort() );
        for( int n = 0; n < spriteCount; n++ )
        {
          final SoundPlayer instance;
          ( instance = new SoundPlayer() ).index = n;
          instance.readFrom( spriteStream );
          SoundPlayer.templates[ n ] = instance;

          // Called once per template, and again in the wait below, with the same start time.
          this.splashTimedOut( startMs );
        }
      }
      catch( Exception e ) { }
      finally
      {
        try
        {
          inputStream.close();
        }
        catch( Exception e )
        {
        }
      }
      // Language text comes before onInit, and onInit comes after the templates because it copies
      // from SoundPlayer.templates.
      loadLanguageText();
      this.onInit();
      this.createScreen( 4, null );
      // Blocks the startup thread, polling every 20 ms, until the state reaches the menu.
      while( this.state != STATE_MENU )
      {
        this.splashTimedOut( startMs );
        try
        {
          Thread.sleep( 20L );
        }
        catch( Exception e )
        {
        }
      }
      // Clears any key recorded during the wait before the first screen opens.
      this.pendingKey = 0;
      this.openFirstScreen( askLanguage );

      // The splash image is dropped only after the wait, because drawLoading keeps drawing the
      // splash while images[1] is non-null.
      GMIDlet.images[ 1 ] = null;
    }
    catch( Exception e ) { }
  }

  /**
   * Record layout: currentLevel byte, levelCount byte, pendingCode int, two ints per level, 4 *
   * levelCount data bytes, maxBonus byte. The arrays are resized to the stored count; an exception
   * partway is swallowed, leaving them allocated and only partly filled.
   */
  protected final void readState(final DataInputStream dataInputStream)
  {
    try
    {
      currentLevel = dataInputStream.readByte();
      levelScores = new int[ levelCount = dataInputStream.readByte() ];
      levelBest = new int[ levelCount ];
      levelData = new byte[ 4 * levelCount ];
      pendingCode = dataInputStream.readInt();

      for( int n = 0; n < levelScores.length; n++ )
      {
        levelScores[ n ] = dataInputStream.readInt();
        levelBest[ n ] = dataInputStream.readInt();
      }
      dataInputStream.readFully( levelData );
      maxBonus = dataInputStream.readByte();
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Writes in the same order readState reads; changing one without the other corrupts the saved
   * record.
   */
  protected final void writeState(final DataOutputStream dataOutputStream)
  {
    try
    {
      // writeByte keeps only the low eight bits, which holds currentLevel up to 11, levelCount and
      // maxBonus up to 31.
      dataOutputStream.writeByte( currentLevel );
      dataOutputStream.writeByte( levelCount );
      dataOutputStream.writeInt( pendingCode );

      for( int i = 0; i < levelScores.length; i++ )
      {
        dataOutputStream.writeInt( levelScores[ i ] );
        dataOutputStream.writeInt( levelBest[ i ] );
      }

      dataOutputStream.write( levelData );
      dataOutputStream.writeByte( maxBonus );
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Reads a code of at least three characters: the first two digits form a number and the third is
   * its kind. For "070" the kind is 0 and the number 7, so level index 7 opens if it is below
   * levelCount.
   */
  protected final void handleCode( final String text )
  {
    // Subtraction binds before the mask, so digits give 0 to 9 and '*' gives (42 - 48) & 0xFF =
    // 250, which sends "12*" and "11*" past the kind 0 branch.
    final short kind = ( short )( text.charAt( 2 ) - '0' & 0xFF );
    final short number = ( short )(( text.charAt( 0 ) - '0' & 0xFF ) * 10
        + ( text.charAt( 1 ) - '0' & 0xFF ));
    if( kind == 0 )
    {
      if( number < levelCount )
      {
        levelId = number;
        GameEngine.isRetry = false;
        this.openLevel();
      }
      return;
    }
    if( text.equals( "12*" ) )
    {
      // Unlocks the current level, which raises currentLevel by one, subject to the limits and
      // skips in unlockLevel.
      unlockLevel( currentLevel );
      return;
    }
    if( text.equals( "11*" ) )
    {
      // Starts at 11 and steps down past levels whose flag is negative, ending on the highest
      // level up to 11 that has an entry.
      for( currentLevel = 11; levelFlags[ currentLevel - 1 ] < 0; currentLevel-- );
    }
  }

  /**
   * Splash index 2 draws nothing here; every other index uses the default drawing.
   */
  protected final void drawSplash()
  {
    if( this.splashIndex != 2 )
    {
      super.drawSplash();
    }
  }

  /**
   * Draws only while images[1] is set, which onStart clears after the menu opens. Anchor 3 is
   * HCENTER | VCENTER, 20 is TOP | LEFT and 17 is TOP | HCENTER in the MIDP Graphics constants.
   */
  protected final void drawLoading()
  {
    Image image;
    if( ( image = GMIDlet.images[ 1 ] ) != null )
    {
      final int width = MainCanvas.width;
      final int height = MainCanvas.height;
      graphics.setColor( 1179725 );
      graphics.fillRect( 0, 0, width, height );
      final int centerX = width >> 1;
      graphics.drawImage( image, centerX, height >> 1, 3 );
      if( ( image = GMIDlet.images[ 18 ] ) != null )
      {
        graphics.drawImage( image, 10, 5, 20 );
      }
      if( ( image = GMIDlet.images[ 20 ] ) != null )
      {
        graphics.drawImage( image, 8, 20, 20 );
      }
      if( ( image = GMIDlet.images[ 0 ] ) != null )
      {
        graphics.drawImage( image, centerX, 130, 17 );
      }
      if( demoMode )
      {
        GMIDlet.drawImage( 4, MainCanvas.width, 0, 24 );
      }
    }
  }

  /**
   * The item with command 500 is the completed-count row of screen 9; it gets the frame-0 pair
   * instance beside it and a banner built from getCompletedCount.
   */
  final void decorateItem(final Graphics graphics, final int row, final Menu menu, final Item item, final boolean selected)
  {
    super.decorateItem( graphics, row, menu, item, selected );
    if( item.command == 500 )
    {
      pairSprites[ 0 ].moveTo( 5, item.spacing + 19 );
      pairSprites[ 0 ].draw();
      GameEngine.drawBanner( 18, getCompletedCount(), 16, 14, 13, 94, 6404091, 4555680, 13548964, 13259264, 15625984, 11590653, 4018539, 0 );
    }
  }

  /**
   * Adds content after the normal menu drawing for screen 5 (the bottom SoundPlayer) and screen 68
   * (the result details).
   */
  protected final void afterDraw()
  {
    final Graphics graphics = GMIDlet.graphics;
    switch( super.currentScreen.id )
    {
      case 5 :
        if( bottomSprite != null )
        {
          // Subtracting the translate offset keeps the instance at y 35 on screen however far the
          // menu is scrolled.
          bottomSprite.moveTo( 0, -graphics.getTranslateY() + 35 );
          bottomSprite.draw();
        }
      return;
      case 68 :
        final int lineHeight = TextRenderer.lineHeight( 0 );
        final int lineStep = lineHeight + 2;
        // Modes 1, 3 and 8 are the counted modes that recordScore stores with levelBest -1; every
        // other mode is treated as timed.
        final boolean timed = GameEngine.gameMode != 1 && GameEngine.gameMode != 3 && GameEngine.gameMode != 8;
        TextRenderer.drawText( 0, helpText[ 6 ], 0, 0, 20 );
        int y = lineHeight;
        for( int i = 0; i < detailLines.length; i++ )
        {
          TextRenderer.drawText( 0, detailLines[ i ], 0, y, 20 );
          y += lineStep;
        }
        y += lineHeight;
        int totalSeconds;
        // Converts elapsedTime to whole seconds by multiplying by 70 and shifting right by ten;
        // 1000 gives 70000 >> 10 = 68, shown as 1:08.
        final int seconds = ( totalSeconds = GameEngine.elapsedTime * 70 >> 10 ) % 60;
        final int minutes = totalSeconds / 60;
        TextRenderer.drawText( 0, helpText[ 32 ], 0, y, 20 );
        TextRenderer.drawText( 0, minutes + ( ( seconds < 10 ) ? ":0" : ":" ) + seconds, 100, y, 24 );
        // The frame-0 instance moves beside the time only when the time is within the target;
        // otherwise it stays where it was last placed.
        if( timed && GameEngine.elapsedTime <= GameEngine.targetTime && pairSprites != null )
        {
          pairSprites[ 0 ].moveTo( 110, y + 8 );
        }
        y += lineStep;
        if( GameEngine.totalA > 0 )
        {
          TextRenderer.drawText( 0, helpText[ 34 ], 0, y, 20 );
          TextRenderer.drawText( 0, GameEngine.doneA + "/" + GameEngine.totalA, 100, y, 24 );
          if( pairSprites != null )
          {
            // Frame 0 marks a goal fully done and frame 1 one missed; when rows A and B pick the
            // same instance, row B's position wins.
            pairSprites[ GameEngine.doneA == GameEngine.totalA ? 0 : 1 ].moveTo( 110, y + 8 );
          }
          y += lineStep;
        }
        if( GameEngine.totalB > 0 )
        {
          TextRenderer.drawText( 0, helpText[ 35 ], 0, y, 20 );
          TextRenderer.drawText( 0, GameEngine.doneB + "/" + GameEngine.totalB, 100, y, 24 );
          if( pairSprites != null )
          {
            pairSprites[ GameEngine.doneB == GameEngine.totalB ? 0 : 1 ].moveTo( 110, y + 8 );
          }
        }
        // Both instances are drawn at their last positions, including any position left from an
        // earlier draw.
        if( pairSprites != null )
        {
          for( int j = 0; j < pairSprites.length; j++ )
          {
            pairSprites[ j ].draw();
          }
        }
      break;
    }
  }

  /**
   * Fills the screen white and stops for screen 10; otherwise draws a 34-pixel header band with
   * image 18 and the demo badge.
   */
  protected final void clearScreen()
  {
    Graphics graphics;
    ( graphics = GMIDlet.graphics ).setColor( 16777215 );
    graphics.fillRect( 0, 0, MainCanvas.width, MainCanvas.height );
    if( super.currentScreen.id == 10 )
    {
      return;
    }
    graphics.setColor( 1179725 );
    graphics.fillRect( 0, 0, MainCanvas.width, 34 );
    GMIDlet.drawImage( 18, 14, 2, 20 );
    if( demoMode )
    {
      GMIDlet.drawImage( 4, MainCanvas.width, 0, 24 );
    }
    // && binds tighter than ||, so this stops for screens flagged 0x100 other than 9, and always
    // for screen 67.
    if( ( super.currentScreen.flags & 0x100 ) != 0x0 && super.currentScreen.id != 9 || super.currentScreen.id == 67 )
    {
      return;
    }
    if( super.currentScreen.id == 5 )
    {
      graphics.setColor( 1179725 );
      graphics.fillRect( 0, 0, MainCanvas.width, 70 );
      graphics.setColor( 16777215 );
      graphics.fillRect( 0, 70, MainCanvas.width, MainCanvas.height - 70 );
      if( demoMode )
      {
        GMIDlet.drawImage( 4, MainCanvas.width, 0, 24 );
      }
    }
    else if( super.currentScreen.id == 9 )
    {
      // Screen 9 gets a progress display driven by the help page that matches the completed count.
      GMIDlet.drawProgress( 17, 85, 28, 5, 1, pageFor( getCompletedCount() ), 0 );
    }
  }

  /**
   * The parent implementation is tried first and its menu wins, so the ids below take effect only
   * where it returns null; unknown ids give null.
   */
  public final Menu createScreen(final int screenId, final Menu parent)
  {
    Menu item;
    if( ( item = super.createScreen( screenId, parent ) ) != null )
    {
      return item;
    }
    switch( screenId )
    {
      case 9 :
        ( item = new Menu( super.getWidth() - 4, super.getHeight(), 0, -1, screenId ) ).flags |= 0x109;
        // Screen 9 lists pendingCode, the completed-count row (command 500, decorated in
        // decorateItem), a label and the wrapped help page text.
        item.append( 1, strings[ 32 ] + ":" );
        item.append( 1, Integer.toString( pendingCode ) ).enabled = false;
        final Item completedItem = item.append( 1, helpText[ 5 ] + ":" );
        completedItem.command = 500;
        completedItem.spacing = 0;
        item.append( 1, helpText[ 6 ] + ":" ).spacing = 9;
        final String[] wrapText = Menu.wrapText( helpText[ pageFor( getCompletedCount() ) ], super.getWidth() - 4, 0 );
        int size = item.items.size();
        item.append( 2, wrapText );
        // The wrapped text lines start right after the items present before append, so their
        // indices are offset by that earlier size.
        for( int i = 0; i < wrapText.length; ++i )
        {
          ( ( Item )( item.items.elementAt( i + size ) ) ).enabled = false;
        }
        // Adds an extra spacer and a title item with command 59 only when an AndroidHelper
        // instance exists.
        if( AndroidHelper.instance != null )
        {
          Item androidItem;
          ( androidItem = new Item( 1, 60 ) ).spacing <<= 2;
          androidItem.enabled = true;
          item.addItem( androidItem );
          ( androidItem = new Item( 4, null, GMIDlet.images[ 25 ] ) ).itemWidth = 60;
          androidItem.command = 59;
          androidItem.labelIndex = 60;
          item.titleItem = androidItem;
        }
        item.commandItem = new Item( 3, 14, super.mainMenu );
        item.listener = this;
        item.reflow();
      return item;
      case 5 :
        Item nameItem;
        ( item = new Menu( super.getWidth() - 4, super.getHeight(), -1, -1, screenId ) ).flags |= 0x1;
        item.itemSpacing = 17;
        item.marginX = ( super.mainMenu.width >> 1 ) + 2;
        item.marginY = 80;
        item.appendItem( 1, 31, null );
        int flags;
        // The level name row is added only when the level has a non-negative flag, since flag + 11
        // indexes helpText.
        if( ( flags = levelFlags[ levelId ] ) >= 0 )
        {
          ( nameItem = new Item( 1, -1, helpText[ flags + 11 ] ) ).enabled = false;
          item.addItem( nameItem );
        }
        item.reflow();
      return item;
      case 68 :
        Item titleItem;
        ( item = new Menu( MainCanvas.width - 4, MainCanvas.height, 0, -1, screenId ) ).titleItem = new Item( 0, 6 );
        // MainCanvas.ready is set by unlockLevel when the demo cap is reached; clearing it here
        // makes command 57 appear only once.
        if( demoMode && MainCanvas.ready )
        {
          MainCanvas.ready = false;
          item.titleItem.command = 57;
        }
        else if( currentLevel == 11 )
        {
          item.titleItem.command = 6;
          item.commandItem = null;
        }
        else
        {
          setContinueMenuItem( item );
          if( GameEngine.bonusOpened )
          {
            // The bonus notice (76) stands before what Continue would have opened.
            item.titleItem.command = 201;
          }
        }
        item.listener = this;
        item.reflow();
        // Wrapped 8 pixels narrower than the screen, for afterDraw to draw on screen 68.
        detailLines = Menu.wrapText( helpText[ pageFor( getCompletedCount() ) ], super.getWidth() - 4 - 4, 0 );
        return item;
      case 67 :
        ( item = new Menu( super.getWidth() - 4, super.getHeight(), 0, -1, screenId ) ).flags |= 0x1;
        item.listener = this;
        item.commandItem = new Item( 3, 14, super.mainMenu );
        // The first entry plays the current level (151), or in demo mode from level 2 leads to
        // command 57, or at level 11 opens the reset screen 78 through 501.
        if( demoMode && currentLevel >= 2 )
        {
          item.addItemWithValue( new Item( 0, 6 ), 57 );
        }
        else if( currentLevel < 11 )
        {
          item.addItemWithValue( new Item( 0, 6 ), 151 );
        }
        else
        {
          item.addItemWithValue( new Item( 0, 61 ), 501 );
        }
        // One entry per group up to the current level's group; for group 2 that is three entries
        // with commands 152 to 154, which handleCommand maps to screens 69 to 71.
        for( int groupCount = levelGroups[ currentLevel - 1 ] + 1, j = 0; j < groupCount; ++j )
        {
          item.addItemWithValue( new Item( 0, -1, helpText[ j + 7 ] ), 152 + j );
        }
        item.addItemWithValue( new Item( 0, -1, helpText[ 30 ] ), 200 );
        item.reflow();
      return item;
      case 69 :
      case 70 :
      case 71 :
      case 72 :
        // Screens 69 to 72 give groups 0 to 3.
        final int group = screenId - 69;
        ( item = new Menu( super.getWidth() - 4, super.getHeight(), 0, -1, screenId ) ).flags |= 0x1;
        item.listener = this;
        item.commandItem = new Item( 0, 14 );
        item.commandItem.command = 12;
        // Lists only levels below currentLevel in this group that have an entry, with command 100
        // + index for handleCommand to open.
        for( int k = 0; k < currentLevel; ++k )
        {
          if( levelGroups[ k ] == group && ( flags = levelFlags[ k ] ) >= 0 )
          {
            item.addItemWithValue( new Item( 0, -1, helpText[ flags + 11 ] ), 100 + k );
          }
        }
        item.reflow();
      return item;
      case 73 :
        ( item = new Menu( super.getWidth() - 4, super.getHeight(), 0, -1, screenId ) ).flags |= 0x1;
        item.listener = this;
        item.commandItem = new Item( 3, 14, parent );
        // Four entries with commands 157 to 160, which handleCommand turns into screens 14 to 17.
        for( int l = 0; l < 4; ++l )
        {
          item.addItemWithValue( new Item( 0, -1, helpText[ l + 25 ] ), 157 + l );
        }
        item.reflow();
      return item;
      case 74 :
        ( item = new Menu( MainCanvas.width - 4, MainCanvas.height, 0, -1, screenId ) ).itemSpacing = 17;
        item.marginX = MainCanvas.width >> 1;
        final Item groupItem;
        ( groupItem = new Item( 1, -1, helpText[ 7 + levelGroups[ currentLevel - 1 ] ] ) ).spacing = MainCanvas.height >> 2;
        groupItem.enabled = false;
        item.addItem( groupItem );
        item.titleItem = new Item( 0, 6 );
        item.titleItem.command = 151;
        item.listener = this;
        item.reflow();
      return item;
      case 75 :
        ( item = new Menu( super.getWidth() - 4, super.getHeight(), 0, -1, screenId ) ).flags |= 0x1;
        // maxBonus holds the highest bonus level number, so a value of 28 lists bonus entries 0 to
        // 1, which map to level indices 26 to 27.
        final int lastBonus = maxBonus - 27;
        for( int bonus = 0; bonus <= lastBonus; ++bonus )
        {
          item.addItemWithValue( new Item( 0, -1, helpText[ 30 ] + " " + bonus ), 161 + bonus );
        }
        item.listener = this;
        item.commandItem = new Item( 3, 14, super.mainMenu );
        item.reflow();
      return item;
      // Screen 76 is the bonus notice, after which Continue follows setContinueMenuItem as usual.
      case 76 :
        ( item = new Menu( super.getWidth() - 4, super.getHeight(), 0, -1, screenId ) ).flags |= 0x1;
        item.append( 1, helpText[ 31 ] );
        item.listener = this;
        item.titleItem = new Item( 0, 6 );
        setContinueMenuItem( item );
        item.reflow();
      return item;
      case 66 :
        ( item = new Menu( MainCanvas.width - 4, MainCanvas.height, 0, -1, screenId ) ).flags |= 0x20000;
        item.itemSpacing = 17;
        item.marginX = ( super.mainMenu.width >> 1 ) + 2;
        item.append( 1, "EVAS" ).itemWidth = 38;
        item.titleItem = null;
        item.commandItem = null;
        item.reflow();
      return item;
      case 78 :
        ( item = new Menu( super.getWidth() - 4, super.getHeight(), 0, -1, screenId ) ).itemSpacing = 17;
        item.marginX = item.width / 2;
        item.append( 2, strings[ 62 ] );
        ( titleItem = new Item( 0, 23, super.mainMenu ) ).command = 502;
        item.titleItem = titleItem;
        item.commandItem = new Item( 3, 24, parent );
        item.listener = this;
        item.reflow();
      return item;
      default :
      return null;
    }
  }

  /**
   * After a new unlock, Continue plays the next level (151), or opens its group title screen 74
   * (156) when the group changes; command 150 returns to screen 67. Without an unlock, level index
   * 20 leads to command 3 and anything else to 150.
   */
  private static void setContinueMenuItem(final Menu menu)
  {
    if( levelAdvanced )
    {
      // Requires currentLevel of at least 2; levelAdvanced is only set by unlockLevel after
      // currentLevel was raised above the unlocked level.
      menu.titleItem.command = ( levelGroups[ currentLevel - 2 ] != levelGroups[ currentLevel - 1 ] ? 156 : 151 );
      menu.commandItem = new Item( 0, 14 );
      menu.commandItem.command = 150;
      return;
    }
    if( levelIndex == 20 )
    {
      menu.titleItem.command = 3;
      return;
    }
    menu.titleItem.command = 150;
  }

  /**
   * The parent handles the item first; then the ranges are checked before the switch, so commands
   * 100 to 131 and 157 to 165 never reach it.
   */
  public final void handleCommand(final Item item, final Menu menu)
  {
    super.handleCommand( item, menu );
    if( item == null )
    {
      return;
    }
    if( item.command >= 157 && item.command < 161 )
    {
      this.setScreen( this.createScreen( item.command - 157 + 14, menu ) );
      return;
    }
    if( item.command >= 100 && item.command < 132 )
    {
      levelId = item.command - 100;
      GameEngine.isRetry = false;
      this.openLevel();
      return;
    }
    // Commands 161 to 165 open level indices 26 to 30, which matches the entries that screen 75
    // creates.
    if( item.command >= 161 && item.command < 166 )
    {
      levelId = 26 + ( item.command - 161 );
      GameEngine.isRetry = false;
      this.openLevel();
      return;
    }
    switch( item.command )
    {
      case 13 :
        this.setScreen( this.createScreen( 73, menu ) );
      return;
      case 12 :
        // A player still on level 1 sees the group title screen 74; anyone further along sees the
        // level list 67.
        this.setScreen( this.createScreen( ( currentLevel == 1 ) ? 74 : 67, menu ) );
      return;
      case 502 :
        // Zeroes currentLevel back to 1 and clears scores, targets, data and pendingCode, then
        // saves, so the following check always picks screen 74.
        currentLevel = 1;
        for( int n = 0; n < levelCount; ++n )
        {
          levelScores[ n ] = ( levelBest[ n ] = 0 );
        }
        for( int n = 0; n < 4 * levelCount; ++n )
        {
          levelData[ n ] = 0;
        }
        MainCanvas.pendingCode = 0;
        this.saveProgress();
        this.setScreen( this.createScreen( ( currentLevel == 1 ) ? 74 : 67, menu ) );
      return;
      case 17 :
        GameEngine.isRetry = true;
        this.openLevel();
      return;
      case 151 :
        // currentLevel is 1-based and levelId 0-based.
        levelId = currentLevel - 1;
        GameEngine.isRetry = false;
        this.openLevel();
      return;
      case 150 :
        this.setScreen( this.createScreen( 67, null ) );
      return;
      case 152 :
        this.setScreen( this.createScreen( 69, null ) );
      return;
      case 153 :
        this.setScreen( this.createScreen( 70, null ) );
      return;
      case 154 :
        this.setScreen( this.createScreen( 71, null ) );
      return;
      case 155 :
        this.setScreen( this.createScreen( 72, null ) );
      return;
      case 156 :
        this.setScreen( this.createScreen( 74, menu ) );
      return;
      case 200 :
        // The bonus list appears once any bonus level is unlocked; before that the help screen 32
        // is shown instead.
        if( maxBonus > 0 )
        {
          this.setScreen( this.createScreen( 75, menu ) );
          return;
        }
        this.setScreen( this.createHelpScreen( 32, menu ) );
      return;
      case 201 :
        this.setScreen( this.createScreen( 76, menu ) );
      return;
      case 501 :
        this.setScreen( this.createScreen( 78, menu ) );
      return;
      case 10 :
        // Reloads the title image for the current languageIndex.
        GMIDlet.images[ 0 ] = this.resolveUrl( "/title__" );
      return;
      default :
      return;
    }
  }

  /**
   * Stops any running engine before replacing it, copies levelId into levelIndex for recordScore,
   * shows the intro screen 5 and sets phase 4.
   */
  private void openLevel()
  {
    if( MainCanvas.engine != null )
    {
      MainCanvas.engine.stop();
    }
    levelIndex = MainCanvas.levelId;
    MainCanvas.engine = new GameEngine( this );
    super.setScreen( this.createScreen( 5, null ) );
    super.phase = 4;
  }

  /**
   * Returns true only when the unlocked level advanced currentLevel or maxBonus.
   */
  public static boolean unlockLevel( final int level )
  {
    // Numbers above 26 are bonus levels, kept only up to 31 and only when above the current
    // maxBonus; this branch leaves levelAdvanced unchanged.
    if( level > 26 )
    {
      // bonus levels
      if( level <= 31 && level > maxBonus )
      {
        maxBonus = level;
        return true;
      }
    }
    else
    {
      // With currentLevel 3, unlocking 3 sets currentLevel to 4; unlocking a level already passed
      // returns false and clears levelAdvanced.
      if( level >= currentLevel )
      {
        currentLevel = level + 1;
        levelAdvanced = true;
        // Demo mode caps progress at level 2 and sets MainCanvas.ready, which screen 68 reads.
        if( demoMode && currentLevel > 2 )
        {
          currentLevel = 2;
          MainCanvas.ready = true;
          levelAdvanced = false;
        }
        else if( currentLevel > 11 )
        {
          currentLevel = 11;
          levelAdvanced = false;
        }
        else if( levelFlags[ currentLevel - 1 ] < 0 )
        {
          // skip levels that have no entry
          unlockLevel( currentLevel );
          // Set again after the nested call, which may have cleared it when it hit the cap of 11.
          levelAdvanced = true;
        }
        return true;
      }
      levelAdvanced = false;
    }
    return false;
  }

  /**
   * Called after a level ends with a result; the first result fills every field, later ones keep
   * only improvements.
   */
  public static void recordScore()
  {
    if( levelScores[ levelIndex ] == 0 )
    {
      levelScores[ levelIndex ] = GameEngine.elapsedTime;
      if( GameEngine.gameMode == 1 || GameEngine.gameMode == 3 || GameEngine.gameMode == 8 )
      {
        levelBest[ levelIndex ] = -1;
        int index = levelIndex << 2;
        levelData[ index++ ] = ( byte )( GameEngine.doneB );
        levelData[ index++ ] = ( byte )( GameEngine.totalB );
        levelData[ index++ ] = ( byte )( GameEngine.doneA );
        levelData[ index ] = ( byte )( GameEngine.totalA );
      }
      else
      {
        // Timed modes store the target time of the current run.
        levelBest[ levelIndex ] = GameEngine.targetTime;
        // The first data byte holds 3 minus the shields left; getCompletedCount counts the level
        // when it is 0.
        levelData[ levelIndex << 2 ] = ( byte )( 3 - GameEngine.shields );
      }
    }
    else if( GameEngine.gameMode == 1 || GameEngine.gameMode == 3 || GameEngine.gameMode == 8 )
    {
      levelScores[ levelIndex ] = Math.min( GameEngine.elapsedTime, levelScores[ levelIndex ] );
      levelBest[ levelIndex ] = -1;
      final int index = levelIndex << 2;
      levelData[ index ] = ( byte )( Math.max( GameEngine.doneB, levelData[ index ] ) );
      levelData[ index + 1 ] = ( byte )( GameEngine.totalB );
      levelData[ index + 2 ] = ( byte )( Math.max( GameEngine.doneA, levelData[ index + 2 ] ) );
      levelData[ index + 3 ] = ( byte )( GameEngine.totalA );
    }
    else
    {
      // The new target is the smallest of the current target, the old target and the old best
      // time, so with 500, 450 and 400 it becomes 400 and also tightens GameEngine.targetTime.
      levelBest[ levelIndex ] = Math.min( GameEngine.targetTime, Math.min( levelBest[ levelIndex ], levelScores[ levelIndex ] ) );
      GameEngine.targetTime = levelBest[ levelIndex ];
      levelScores[ levelIndex ] = Math.min( GameEngine.elapsedTime, levelScores[ levelIndex ] );
      // Keeps the fewest shields lost across runs.
      levelData[ levelIndex << 2 ] = ( byte )( Math.min( 3 - GameEngine.shields, levelData[ levelIndex << 2 ] ) );
    }
    // Points from every result accumulate in pendingCode, which screen 9 shows and writeState
    // saves.
    MainCanvas.pendingCode += GameEngine.pointsGained;
    Navigator.playOnce( 0 );
  }

  /**
   * Looks up one line of a page; indices out of range throw ArrayIndexOutOfBoundsException.
   */
  public static String getPageText(final int page, final int line)
  {
    return pageTexts[ page ][ line ];
  }

  /**
   * Maps the completed count to a page index: count 1 gives 0, 5 gives 20 / 18 = 1 and 18 gives 85
   * / 18 = 4; 0 or less gives 0.
   */
  private static int pageFor(final int count)
  {
    if( count > 0 )
    {
      return ( count - 1 ) * 5 / 18;
    }
    return 0;
  }

  /**
   * Each level adds up to two: in counted modes one per group of goals fully done, in timed modes
   * one for beating the target and one for losing no shields. Levels with levelBest 0 add nothing.
   */
  private static int getCompletedCount()
  {
    int count = 0;
    for( int i = 0; i < levelScores.length; ++i )
    {
      int best;
      if( ( best = levelBest[ i ] ) == -1 )
      {
        int index = i << 2;
        // The left operand is read first, so this compares done with total and then checks total,
        // now at index - 1, is above 0; doneB 3 of 3 counts, while 0 of 0 does not.
        if( levelData[ index++ ] == levelData[ index++ ] && levelData[ index - 1 ] > 0 )
        {
          ++count;
        }
        if( levelData[ index++ ] == levelData[ index++ ] && levelData[ index - 1 ] > 0 )
        {
          ++count;
        }
      }
      else if( best != 0 )
      {
        if( levelScores[ i ] <= levelBest[ i ] )
        {
          ++count;
        }
        // A stored 0 means 3 minus the shields left was 0, so no shields were lost.
        if( levelData[ i << 2 ] == 0 )
        {
          ++count;
        }
      }
    }
    return count;
  }
}
