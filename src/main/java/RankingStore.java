/*
 * Keeps up to five profile names, a global top-five score table and a five-by-five table of
 * per-profile scores, each mirrored in record stores numbered from 1, with name "-1" or score -1
 * marking a free entry. The constructor fills in-memory defaults, seeds still-empty stores with
 * them and reads stored values back. A small screen state machine drives the profile and ranking
 * menus: handleEvent turns a chosen option into targetState, tick applies it after a short delay
 * through applyTransition, and the show methods rebuild the shared menu, which must be assigned
 * before a transition that builds a screen.
 */
import java.util.Vector;

public final class RankingStore {
   /**
    * state is the screen currently built; targetState is the one requested by handleEvent or the
    * constructor, and tick applies it. previousState is where option 1 of the confirm or
    * no-profiles screen returns to.
    */
   public byte state;
   public byte targetState;
   public byte previousState;
   public RecordStoreHelper profilesTable;
   public RecordStoreHelper namesTable;
   public RecordStoreHelper ptosTable;
   public RecordStoreHelper namesByProfTable;
   public RecordStoreHelper ptosByProfTable;
   /**
    * Global ranking: ptos and names run in parallel, and index i of each is backed by record i+1.
    * A free entry is name "-1" with score -1.
    */
   private Vector ptos;
   private Vector names;
   /**
    * One row per profile, five columns each; row r column c is backed by record c+1+r*5, so row 1
    * column 2 is record 8.
    */
   private Vector[] ptosByProfile;
   private Vector[] namesByProfile;
   /**
    * Five name slots, record i+1 for index i; "-1" marks a free slot and countProfiles stops at
    * the first one, so names are kept at the front.
    */
   private Vector profiles;
   public GameScreen menu;
   public boolean active;
   public byte optionCount;
   public String message;
   public GameCanvas app;
   /**
    * input holds the name typed or picked; handleEvent and several show methods read it.
    */
   public String input;
   public byte selectedIndex;
   public int bestScore;
   public boolean found;
   public byte profileIndex;
   /**
    * deadline and pending delay a state change in tick by 100 ms.
    */
   private long deadline;
   private boolean pending;
   public byte idleState;
   /**
    * Progress timer for the profile screen: showProfile arms deadlineMillis, and tick turns the
    * elapsed part of timeoutMillis into progressPercent.
    */
   public static long deadlineMillis;
   public static int progressPercent;
   public static int timeoutMillis;

   /**
    * Starts in state 0 with target 5, so the first transition tick applies builds the profile
    * menu. Each init step fills in-memory defaults, the following load step writes them to its
    * stores only when those stores are still empty, and the read step then overwrites memory from
    * the stores; running a load step before its init step would seed nothing, since the vectors
    * would still be empty.
    */
   public RankingStore(GameCanvas canvas) {
      this.profilesTable = new RecordStoreHelper("BDPROFILES_H");
      this.namesTable = new RecordStoreHelper("BDRANKING_NAMES_H");
      this.ptosTable = new RecordStoreHelper("BDRANKING_PTOS_H");
      this.namesByProfTable = new RecordStoreHelper("BDRANKING_NAMES_BY_PROF_H");
      this.ptosByProfTable = new RecordStoreHelper("BDRANKING_PTOS_BY_PROF_H");
      this.ptosByProfile = new Vector[5];
      this.namesByProfile = new Vector[5];
      this.menu = null;
      this.active = true;
      this.optionCount = 0;
      this.message = "";
      this.app = null;
      this.selectedIndex = -1;
      this.bestScore = 0;
      this.found = false;
      this.profileIndex = -1;
      this.pending = false;
      this.idleState = -1;
      this.app = canvas;
      this.app.startAnimation((byte)14);
      this.state = 0;
      this.targetState = 5;
      this.names = new Vector(5);
      this.ptos = new Vector(5);
      this.profiles = new Vector(5);

      for(byte row = 0; row < 5; ++row) {
         this.namesByProfile[row] = new Vector(5);
         this.ptosByProfile[row] = new Vector(5);
         this.app.repaintIfVisible();
      }

      this.initPtos();
      this.app.repaintIfVisible();
      this.loadRanking();
      this.app.repaintIfVisible();
      this.loadRankingTables();
      this.app.repaintIfVisible();
      this.initProfiles();
      this.app.repaintIfVisible();
      this.loadProfiles();
      this.app.repaintIfVisible();
      this.readProfiles();
      this.app.repaintIfVisible();
      this.initPtosByProfile();
      this.app.repaintIfVisible();
      this.loadProfileRanking();
      this.app.repaintIfVisible();
      this.readProfileRanking();
      this.app.repaintIfVisible();
      GameCanvas.pauseAndGc();
   }

   // Picks the next screen state from the option chosen in the current state.
   public final void handleEvent(byte option) {
      // Options are numbered from 1. Screens 6, 12 and 13 leave the target unchanged; state 11
      // falls through to them when the option is neither 1 nor 2.
      switch(this.state) {
      case 1:
         // A profile picked from the ranking menu (previousState 11) opens its score screen;
         // otherwise the pick is committed as the player.
         if (this.previousState == 11) {
            this.targetState = 12;
         } else {
            this.targetState = 6;
         }

         return;
      case 2:
         switch(option) {
         case 1:
            // A duplicate name is checked before an empty one; only a new, non-empty name is
            // stored in the first free slot and written back to all five records.
            if (this.containsProfile(this.input)) {
               this.targetState = 9;
               return;
            } else if (this.input.compareTo("") == 0) {
               this.targetState = 10;
               return;
            } else {
               this.addProfile(this.input);
               this.saveProfiles();
               this.targetState = 6;
            }
            return;
         default:
            return;
         }
      case 3:
         this.targetState = 4;
         return;
      case 9:
      case 10:
         this.targetState = 2;
         return;
      default:
         return;
      case 4:
         switch(option) {
         case 1:
            // Option 1 backs out to previousState, which entry from the delete list set to 5.
            this.targetState = this.previousState;
            return;
         case 2:
            // Clears the store record of selectedIndex, then reloadProfiles reads it back and
            // compacts the list so names stay in front.
            this.clearSlot(this.selectedIndex);
            this.reloadProfiles();
            if (this.previousState == 7) {
               this.targetState = 2;
               return;
            }

            if (this.previousState == 5) {
               this.targetState = 5;
            }
         default:
            return;
         }
      case 5:
         switch(option) {
         case 1:
            // Option 1 creates a profile, 2 picks one and 3 deletes one; picking or deleting with
            // no profiles goes to the no-profiles screen, and creating with no free slot goes to
            // the full screen.
            if (this.hasFreeSlot()) {
               this.targetState = 2;
            } else {
               this.targetState = 7;
            }

            return;
         case 2:
            if (this.countProfiles() <= 0) {
               this.targetState = 8;
            } else {
               this.targetState = 1;
            }

            return;
         case 3:
            if (this.countProfiles() <= 0) {
               this.targetState = 8;
            } else {
               this.targetState = 3;
            }
         default:
            return;
         }
      case 6:
         return;
      case 7:
         switch(option) {
         case 1:
            this.targetState = 3;
            return;
         case 2:
            this.targetState = 1;
         default:
            return;
         }
      case 8:
         switch(option) {
         case 1:
            this.targetState = this.previousState;
         default:
            return;
         }
      case 11:
         // Option 1 lists profiles to view their scores; option 2 shows the top scores.
         if (option == 1) {
            if (this.countProfiles() <= 0) {
               this.targetState = 8;
            } else {
               this.targetState = 1;
            }

            return;
         }

         if (option == 2) {
            this.targetState = 13;
            return;
         }
      case 12:
      case 13:
      }
   }

   // Builds the screen for the new state and remembers where to return to.
   private void applyTransition(byte next) {
      // Each screen is built only when coming from one of the states listed for it; from any other
      // state nothing is built, yet state still becomes next below.
      switch(next) {
      case 0:
         if (this.state != 5 && this.state != 11) {
            break;
         }

         this.cancel();
         break;
      case 1:
         if (this.state != 5 && this.state != 7 && this.state != 11) {
            break;
         }

         this.showProfileList();
         break;
      case 2:
         if (this.state != 5 && this.state != 4 && this.state != 9 && this.state != 10) {
            break;
         }

         this.showNameEntry();
         break;
      case 3:
         if (this.state != 7 && this.state != 5) {
            break;
         }

         this.showDeleteList();
         break;
      case 4:
         if (this.state == 3) {
            this.showConfirmPrompt();
         }
         break;
      case 5:
         if (this.state != 0 && this.state != 4 && this.state != 8 && this.state != 2 && this.state != 7 && this.state != 1 && this.state != 3) {
            break;
         }

         this.showProfileMenu();
         break;
      case 6:
         if (this.state != 2 && this.state != 1) {
            break;
         }

         this.commitSelection();
         break;
      case 7:
         if (this.state != 5 && this.state != 4 && this.state != 3 && this.state != 1) {
            break;
         }

         this.showProfilesFull();
         break;
      case 8:
         if (this.state != 5 && this.state != 11) {
            break;
         }

         this.showNoProfiles();
         break;
      case 9:
         if (this.state == 2) {
            this.showNameTaken();
         }
         break;
      case 10:
         if (this.state == 2) {
            this.showEmpty();
         }
         break;
      case 11:
         if (this.state != 0 && this.state != 1 && this.state != 12 && this.state != 13 && this.state != 8) {
            break;
         }

         this.showRankingMenu();
         break;
      case 12:
         if (this.state == 1) {
            this.showProfile();
         }
         break;
      case 13:
         if (this.state == 11) {
            this.showTopScores();
         }
      }

      // Records the screen to come back to for the listed moves. Moving into the confirm screen
      // from the delete list, or into the full screen from the delete or pick list, records 5, so
      // backing out lands on the profile menu rather than a list.
      if (next == 3 && this.state == 5 || next == 3 && this.state == 7 || next == 1 && this.state == 7 || next == 7 && this.state == 5 || next == 1 && this.state == 5 || next == 4 && this.state == 3 || next == 7 && this.state == 3 || next == 7 && this.state == 1 || next == 12 && this.state == 11 || next == 13 && this.state == 11 || next == 8 && this.state == 11 || next == 8 && this.state == 5 || next == 1 && this.state == 11) {
         if (next == 4 && this.state == 3 || next == 7 && this.state == 3 || next == 7 && this.state == 1) {
            this.previousState = 5;
         } else {
            this.previousState = this.state;
         }
      }

      // Top-level menus reset the return point.
      if (next == 11 || next == 5) {
         this.previousState = 0;
      }

      this.state = next;
      // Each new screen starts with row 1 selected; the check skips this after commitSelection or
      // cancel has cleared menu.
      if (this.menu != null) {
         this.menu.setSelectedRow((byte)1);
      }

   }

   private void showProfileMenu() {
      this.message = Resources.profileText;
      // Three options, matching the three cases handleEvent handles for state 5.
      this.menu.reset();
      this.menu.createButtons(Resources.initProfileMenuTexts);
      this.optionCount = 3;
   }

   private void showNameEntry() {
      this.message = Resources.newProfileText;
      this.menu.reset();
      // The single button shows the text typed so far, taken from the menu's inputText.
      String[] labels = new String[]{this.menu.inputText};
      this.menu.createButtons(labels);
      this.optionCount = 1;
   }

   /**
    * Shows at most three profiles. Menu entries from windowStart to windowEnd-1 are 1-based,
    * so entries 2 to 4 show profiles 1 to 3, and unused buttons get empty labels.
    */
   private void showProfileList() {
      this.message = Resources.profileText;
      // optionCount caps at three rows; a list of four profiles shows three with the down arrow
      // set.
      if (this.countProfiles() <= 3) {
         this.optionCount = this.countProfiles();
      } else {
         this.optionCount = 3;
      }

      this.menu.reset();
      String[] labels = null;
      labels = new String[3];

      byte slot;
      for(slot = 0; slot < labels.length; ++slot) {
         labels[slot] = "";
      }

      slot = -1;

      // windowEnd - windowStart must not exceed three, the size of labels.
      for(byte entry = this.menu.windowStart; entry < this.menu.windowEnd; ++entry) {
         ++slot;
         labels[slot] = this.getProfile((byte)(entry - 1));
      }

      this.menu.createButtons(labels);
      this.menu.showUpArrow = false;
      this.menu.showDownArrow = false;
      if (this.countProfiles() > 3) {
         this.menu.showDownArrow = true;
      }

   }

   // Updates the visible window of profile names after scrolling.
   public final void refreshList() {
      // Same mapping as showProfileList, but replaces the labels in place instead of rebuilding
      // buttons, and reads the profiles vector directly.
      String[] labels = null;
      labels = new String[3];

      byte slot;
      for(slot = 0; slot < labels.length; ++slot) {
         labels[slot] = "";
      }

      slot = -1;

      for(byte entry = this.menu.windowStart; entry < this.menu.windowEnd; ++entry) {
         ++slot;
         int index = entry - 1;
         labels[slot] = (String)this.profiles.elementAt((byte)index);
      }

      this.menu.setButtonLabels(labels);
   }

   private void commitSelection() {
      // Ends the session: passes the entered or picked name to the canvas and drops the menu
      // reference.
      this.active = false;
      this.menu.dispose();
      this.app.disposeBackground();
      this.app.onNameEntered(this.input);
      this.menu = null;
   }

   private void cancel() {
      this.active = false;
      // Leaves without a name, sending the canvas to idleState, which the constructor sets to -1.
      this.app.nextState = this.idleState;
      this.menu = null;
   }

   private void showProfilesFull() {
      this.message = Resources.fullProfileText;
      this.menu.reset();
      this.menu.createButtons(Resources.deleteMenuTexts);
      this.optionCount = 2;
   }

   private void showDeleteList() {
      this.message = Resources.deleteProfileText;
      this.menu.reset();
      // Builds the same three-row window as showProfileList under the delete prompt; handleEvent
      // answers any pick with the confirm screen.
      if (this.countProfiles() <= 3) {
         this.optionCount = this.countProfiles();
      } else {
         this.optionCount = 3;
      }

      String[] labels = null;
      labels = new String[3];

      byte slot;
      for(slot = 0; slot < labels.length; ++slot) {
         labels[slot] = "";
      }

      slot = -1;

      for(byte entry = this.menu.windowStart; entry < this.menu.windowEnd; ++entry) {
         ++slot;
         int index = entry - 1;
         labels[slot] = (String)this.profiles.elementAt((byte)index);
      }

      this.menu.createButtons(labels);
      this.menu.showUpArrow = false;
      this.menu.showDownArrow = false;
      if (this.countProfiles() > 3) {
         this.menu.showDownArrow = true;
      }

   }

   private void showConfirmPrompt() {
      // The message is the confirm text followed by the input and a question mark; option 1 backs
      // out and option 2 deletes, as handled in state 4.
      this.message = new StringBuffer().append(Resources.confirmText).append(this.input).append("?").toString();
      this.menu.reset();
      this.menu.createButtons(Resources.soundOptions);
      this.optionCount = 2;
   }

   private void showNoProfiles() {
      this.message = Resources.emptyText;
      this.menu.reset();
      // A single button labelled with the third soft-key text; option 1 returns to previousState.
      String[] labels = new String[]{Resources.softKeyButtons[2]};
      this.menu.createButtons(labels);
      this.optionCount = 1;
   }

   private void showNameTaken() {
      this.message = Resources.containsProfileText;
      // menu.reset clears the buttons and none are added here or in showEmpty; handleEvent sends
      // states 9 and 10 back to name entry for any option.
      this.menu.reset();
      this.optionCount = 1;
   }

   private void showEmpty() {
      this.message = Resources.emptyNameText;
      this.menu.reset();
      this.optionCount = 1;
   }

   private void showRankingMenu() {
      this.message = Resources.rankingMenuText;
      this.menu.reset();
      this.menu.createButtons(Resources.rankingMenuTexts);
      this.optionCount = 2;
   }

   private void showProfile() {
      // Restarts the two-second progress timer that tick reads while state is 12.
      deadlineMillis = System.currentTimeMillis() + (long)timeoutMillis;
      progressPercent = 0;
      this.found = false;
      this.menu.reset();
      // The profile is looked up in the per-profile score rows, not the name list, so a profile
      // with no recorded score shows the no-exist text.
      this.profileIndex = this.findProfileIndex(this.input);
      if (this.profileIndex != -1) {
         this.found = true;
      }

      if (this.found) {
         this.message = this.input;
         this.bestScore = this.getBestScore(this.input);
         this.menu.layoutLevels();
      } else {
         this.message = Resources.noExistText;
      }

   }

   private void showTopScores() {
      this.message = Resources.rankingMenuTexts[1];
      this.menu.reset();
   }

   private boolean containsProfile(String name) {
      boolean result = false;

      // Exact, case-sensitive match over all five slots; a free "-1" slot matches only the input
      // "-1".
      for(byte i = 0; i < this.profiles.size(); ++i) {
         String profile = (String)this.profiles.elementAt(i);
         if (profile.compareTo(name) == 0) {
            result = true;
            break;
         }
      }

      return result;
   }

   // A slot holding "-1" is free.
   private boolean hasFreeSlot() {
      boolean result = false;

      for(byte i = 0; i < this.profiles.size(); ++i) {
         String profile = (String)this.profiles.elementAt(i);
         if (profile.compareTo("-1") == 0) {
            result = true;
            break;
         }
      }

      return result;
   }

   // Updates the progress value and applies a pending state change after a short delay.
   public final void tick() {
      // Example: 500 ms after showProfile, remaining is 1500, elapsed 500 and progressPercent 25.
      if (this.state == 12) {
         long remaining = deadlineMillis - System.currentTimeMillis();
         long elapsed = (long)timeoutMillis - remaining;
         progressPercent = (int)(elapsed * 100L / (long)timeoutMillis);
      }

      // The first tick that sees a new target arms a 100 ms deadline; the first tick after it
      // applies whatever targetState holds then, so a target changed during the wait replaces the
      // earlier one.
      if (this.state != this.targetState) {
         if (!this.pending) {
            this.deadline = System.currentTimeMillis() + 100L;
            this.pending = true;
         }

         if (System.currentTimeMillis() > this.deadline) {
            this.applyTransition(this.targetState);
            this.pending = false;
         }
      }

   }

   private void initProfiles() {
      for(int i = 0; i < 5; ++i) {
         this.profiles.insertElementAt("-1", i);
      }

   }

   private void loadProfiles() {
      // Seeds five "-1" records only into an empty store, so existing profiles survive restarts.
      this.profilesTable.open(true);
      if (this.profilesTable.count() == 0) {
         for(byte i = 0; i < this.profiles.size(); ++i) {
            String profile = (String)this.profiles.elementAt(i);
            this.profilesTable.addRecord((byte)0, 0, 0L, profile, (byte)3);
         }
      }

      this.profilesTable.close();
   }

   private void saveProfiles() {
      this.profilesTable.open(true);

      for(byte i = 0; i < this.profiles.size(); ++i) {
         this.saveProfile(i);
      }

      this.profilesTable.close();
   }

   private void readProfiles() {
      this.profilesTable.open(true);
      // Reads records 1 to 5 into indices 0 to 4; with an empty store the in-memory values are
      // kept.
      if (this.profilesTable.count() > 0) {
         int size = this.profiles.size();

         for(byte i = 0; i < size; ++i) {
            String profile = this.profilesTable.readString((byte)(i + 1));
            this.profiles.setElementAt(profile, i);
         }
      }

      this.profilesTable.close();
   }

   public final String getProfile(byte index) {
      String profile = (String)this.profiles.elementAt(index);
      return profile;
   }

   private void clearSlot(byte index) {
      // Writes "-1" straight to the store, not to the vector, so reloadProfiles must read it back.
      this.profilesTable.open(true);
      this.profilesTable.setRecord((byte)0, 0, 0L, "-1", index + 1, (byte)3);
      this.profilesTable.close();
   }

   private void reloadProfiles() {
      // Order matters: read the cleared slot, drop free entries, pad back to five with "-1", then
      // save, which moves names left over the gap; example: A, B, C with B cleared becomes A, C,
      // "-1", "-1", "-1".
      this.readProfiles();
      this.removeEmptySlots();
      this.padProfiles();
      this.saveProfiles();
   }

   private void removeEmptySlots() {
      byte size = (byte)this.profiles.size();

      for(byte i = 0; i < size; ++i) {
         String profile = (String)this.profiles.elementAt(i);
         if (profile.compareTo("-1") == 0) {
            this.profiles.removeElementAt(i);
            --size;
         }
      }

   }

   private void padProfiles() {
      byte oldSize = (byte)this.profiles.size();
      // setSize(5) appends nulls, which the loop turns into "-1"; a list already five long is left
      // as is.
      this.profiles.setSize(5);

      for(byte i = oldSize; i < 5; ++i) {
         if (this.profiles.elementAt(i) == null) {
            this.profiles.setElementAt("-1", i);
         }
      }

   }

   // Number of profiles before the first free slot.
   public final byte countProfiles() {
      byte count = 0;
      byte size = (byte)this.profiles.size();

      for(byte i = 0; i < size; ++i) {
         String profile = (String)this.profiles.elementAt(i);
         if (profile.compareTo("-1") == 0) {
            break;
         }

         ++count;
      }

      return count;
   }

   private void addProfile(String name) {
      // Does nothing when all five slots are taken.
      for(byte i = 0; i < this.profiles.size(); ++i) {
         String profile = (String)this.profiles.elementAt(i);
         if (profile.compareTo("-1") == 0) {
            this.profiles.setElementAt(name, i);
            break;
         }
      }

   }

   private void saveProfile(byte index) {
      byte slot = index;
      // Index i goes to record i+1; the store must already be open, as saveProfiles arranges.
      if (index != -1) {
         String profile = (String)this.profiles.elementAt(index);
         this.profilesTable.setRecord((byte)0, 0, 0L, profile, slot + 1, (byte)3);
      }

   }

   private void initPtos() {
      for(int i = 0; i < 5; ++i) {
         // Five empty ranking entries: name "-1", score -1.
         int emptyScore = -1;
         this.names.insertElementAt("-1", i);
         Integer score = new Integer(emptyScore);
         score.intValue();
         this.ptos.addElement(score);
      }

   }

   private void loadRanking() {
      this.ptosTable.open(true);
      this.namesTable.open(true);
      // Only the score store's count decides whether both stores are seeded with five empty
      // entries.
      if (this.ptosTable.count() == 0) {
         for(byte i = 0; i < this.ptos.size(); ++i) {
            int score = (Integer)this.ptos.elementAt(i);
            this.ptosTable.addRecord((byte)0, score, 0L, "", (byte)1);
         }

         for(byte i = 0; i < this.names.size(); ++i) {
            String name = (String)this.names.elementAt(i);
            this.namesTable.addRecord((byte)0, 0, 0L, name, (byte)3);
         }
      }

      this.ptosTable.close();
      this.namesTable.close();
   }

   private void loadRankingTables() {
      this.namesTable.open(true);
      this.ptosTable.open(true);
      // Record i+1 of each store fills index i; nothing is read when the score store is empty.
      if (this.ptosTable.count() > 0) {
         for(byte i = 0; i < this.ptos.size(); ++i) {
            int score = this.ptosTable.readInt((byte)(i + 1));
            Integer value = new Integer(score);
            this.ptos.setElementAt(value, i);
            String name = this.namesTable.readString((byte)(i + 1));
            this.names.setElementAt(name, i);
         }
      }

      this.namesTable.close();
      this.ptosTable.close();
   }

   private void saveRankingEntry(byte index) {
      byte slot = index;
      // Both stores must be open; saveRanking opens them around its loop.
      if (index != -1) {
         Integer score = (Integer)this.ptos.elementAt(index);
         String name = (String)this.names.elementAt(index);
         this.ptosTable.setRecord((byte)0, score.intValue(), 0L, "", slot + 1, (byte)1);
         this.namesTable.setRecord((byte)0, 0, 0L, name, slot + 1, (byte)3);
      }

   }

   /**
    * Writes the in-memory ranking back, since addScore changes only memory.
    */
   public final void saveRanking() {
      this.namesTable.open(true);
      this.ptosTable.open(true);

      for(byte i = 0; i < this.ptos.size(); ++i) {
         this.saveRankingEntry(i);
      }

      this.namesTable.close();
      this.ptosTable.close();
   }

   // Fills a free slot or replaces the lowest score, keeping the ranking sorted.
   public final void addScore(String name, int score) {
      boolean placed = false;
      byte size = (byte)this.names.size();

      // The first "-1" name is filled, whatever its position.
      for(byte i = 0; i < size; ++i) {
         String entry = (String)this.names.elementAt(i);
         if (entry.compareTo("-1") == 0) {
            this.names.setElementAt(name, i);
            Integer value = new Integer(score);
            this.ptos.setElementAt(value, i);
            placed = true;
            break;
         }
      }

      sortByScore(this.ptos, this.names);
      // Sorting first puts the lowest score last, so a full table takes the new score only if it
      // strictly beats it; example: 900, 700, 500, 300, 100 plus 400 replaces 100 and re-sorts to
      // 900, 700, 500, 400, 300, while a new 100 would not enter.
      if (!placed && score > (Integer)this.ptos.lastElement()) {
         this.names.setElementAt(name, size - 1);
         Integer value = new Integer(score);
         this.ptos.setElementAt(value, size - 1);
         sortByScore(this.ptos, this.names);
      }

   }

   public final String getName(byte index) {
      return (String)this.names.elementAt(index);
   }

   public final int getScore(byte index) {
      Integer score = (Integer)this.ptos.elementAt(index);
      return score;
   }

   // Bubble sort by descending score, moving the names along.
   private static void sortByScore(Vector scores, Vector labels) {
      // Swaps only on a strict less-than, so equal scores keep their order; each pass settles the
      // lowest remaining score at index last.
      int i = 0;
      int last = scores.size() - 1;

      while(last > 0) {
         for(i = 0; i < last; ++i) {
            Integer first = (Integer)scores.elementAt(i);
            Integer second = (Integer)scores.elementAt(i + 1);
            int firstValue = first;
            int secondValue = second;
            String firstName = (String)labels.elementAt(i);
            String secondName = (String)labels.elementAt(i + 1);
            if (firstValue < secondValue) {
               scores.setElementAt(second, i);
               labels.setElementAt(secondName, i);
               scores.setElementAt(first, i + 1);
               labels.setElementAt(firstName, i + 1);
            }
         }

         --last;
      }

   }

   private void initPtosByProfile() {
      // 25 empty entries, five per row, all "-1" names with score -1.
      for(int row = 0; row < 5; ++row) {
         for(int col = 0; col < 5; ++col) {
            int emptyScore = -1;
            this.namesByProfile[row].insertElementAt("-1", col);
            Integer score = new Integer(emptyScore);
            score.intValue();
            this.ptosByProfile[row].addElement(score);
         }
      }

   }

   private void loadProfileRanking() {
      this.ptosByProfTable.open(true);
      this.namesByProfTable.open(true);
      // Seeding depends on the name store being empty; records go row by row, 25 in each store.
      if (this.namesByProfTable.count() == 0) {
         byte row;
         byte col;
         for(row = 0; row < 5; ++row) {
            for(col = 0; col < 5; ++col) {
               int score = (Integer)this.ptosByProfile[row].elementAt(col);
               this.ptosByProfTable.addRecord((byte)0, score, 0L, "", (byte)1);
            }
         }

         for(row = 0; row < 5; ++row) {
            for(col = 0; col < 5; ++col) {
               String name = (String)this.namesByProfile[row].elementAt(col);
               this.namesByProfTable.addRecord((byte)0, 0, 0L, name, (byte)3);
            }
         }
      }

      this.ptosByProfTable.close();
      this.namesByProfTable.close();
   }

   private void saveProfileRankingEntry(byte row, byte col, byte record) {
      byte slot = col;
      // Both stores must be open; record is the caller's c+1+r*5 number.
      if (col != -1) {
         Integer score = (Integer)this.ptosByProfile[row].elementAt(col);
         String name = (String)this.namesByProfile[row].elementAt(col);
         this.ptosByProfTable.setRecord((byte)0, score.intValue(), 0L, "", record, (byte)1);
         this.namesByProfTable.setRecord((byte)0, 0, 0L, name, record, (byte)3);
      }

   }

   // Records are stored row by row, five per profile, starting at 1.
   public final void saveProfileRanking() {
      this.namesByProfTable.open(true);
      this.ptosByProfTable.open(true);

      for(byte row = 0; row < 5; ++row) {
         for(byte col = 0; col < 5; ++col) {
            this.saveProfileRankingEntry(row, col, (byte)(col + 1 + row * 5));
         }
      }

      this.namesByProfTable.close();
      this.ptosByProfTable.close();
   }

   private void readProfileRanking() {
      this.namesByProfTable.open(true);
      this.ptosByProfTable.open(true);
      // Fills all 25 cells when the name store has records, using the same numbering
      // saveProfileRanking writes.
      if (this.namesByProfTable.count() > 0) {
         for(byte row = 0; row < 5; ++row) {
            for(byte col = 0; col < 5; ++col) {
               byte record = (byte)(col + 1 + row * 5);
               String name = this.namesByProfTable.readString(record);
               int score = this.ptosByProfTable.readInt(record);
               Integer value = new Integer(score);
               this.ptosByProfile[row].setElementAt(value, col);
               this.namesByProfile[row].setElementAt(name, col);
            }
         }
      }

      this.namesByProfTable.close();
      this.ptosByProfTable.close();
   }

   // Each row belongs to one profile, identified by the name in its first slot.
   public final void addProfileScore(String name, int score) {
      byte emptyRow = -1;
      byte profileRow = -1;

      byte i;
      // The scan stops at the first row that is either free or already this name's, so it finds
      // one or the other, never both; if all five rows belong to other names the score is dropped.
      for(i = 0; i < 5; ++i) {
         String first = (String)this.namesByProfile[i].elementAt(0);
         if (first.compareTo("-1") == 0 || first.compareTo(name) == 0) {
            if (first.compareTo("-1") == 0) {
               emptyRow = i;
            } else if (first.compareTo(name) == 0) {
               profileRow = i;
            }
            break;
         }
      }

      Integer value;
      String entry;
      // A free row takes the name and score in column 0, unless score is -1.
      if (emptyRow != -1 && profileRow == -1) {
         value = new Integer(score);
         if (value.intValue() != -1) {
            this.namesByProfile[emptyRow].setElementAt(name, 0);
            this.ptosByProfile[emptyRow].setElementAt(value, 0);
         }

      } else {
         if (profileRow != -1) {
            // Repeats the search for the name's row, reaching the row already found.
            for(i = 0; i < 5; ++i) {
               String first = (String)this.namesByProfile[i].elementAt(0);
               if (first.compareTo(name) == 0) {
                  profileRow = i;
                  break;
               }
            }

            boolean placed = false;

            // Otherwise the score goes in the row's first free column; example: a row with three
            // scores gets the new one in column 3.
            for(i = 0; i < 5; ++i) {
               entry = (String)this.namesByProfile[profileRow].elementAt(i);
               if (entry.compareTo("-1") == 0) {
                  this.namesByProfile[profileRow].setElementAt(name, i);
                  value = new Integer(score);
                  this.ptosByProfile[profileRow].setElementAt(value, i);
                  placed = true;
                  break;
               }
            }

            if (!placed) {
               // Row is full: drop the oldest entry and append at the end.
               for(i = 1; i < 5; ++i) {
                  entry = (String)this.namesByProfile[profileRow].elementAt(i);
                  Integer entryScore = (Integer)this.ptosByProfile[profileRow].elementAt(i);
                  this.namesByProfile[profileRow].setElementAt(entry, i - 1);
                  this.ptosByProfile[profileRow].setElementAt(entryScore, i - 1);
               }

               this.namesByProfile[profileRow].setElementAt(name, this.namesByProfile[profileRow].size() - 1);
               value = new Integer(score);
               this.ptosByProfile[profileRow].setElementAt(value, this.ptosByProfile[profileRow].size() - 1);
            }
         }

      }
   }

   public final int getProfileScore(byte row, byte col) {
      Integer score = (Integer)this.ptosByProfile[row].elementAt(col);
      return score;
   }

   private int getBestScore(String name) {
      // Returns the highest of the name's five row scores, or -1 when the name has no row or its
      // row holds only -1 entries.
      byte row = this.findProfileIndex(name);
      int best = -1;
      int value = 0;
      if (row != -1) {
         for(byte i = 0; i < 5; ++i) {
            value = (Integer)this.ptosByProfile[row].elementAt(i);
            if (value > best) {
               best = value;
            }
         }
      }

      return best;
   }

   private byte findProfileIndex(String name) {
      // Matches the name against column 0 of each row, as addProfileScore keys rows; returns -1
      // when none matches.
      byte index = -1;

      for(byte row = 0; row < 5; ++row) {
         String first = (String)this.namesByProfile[row].elementAt(0);
         if (first.compareTo(name) == 0) {
            index = row;
            break;
         }
      }

      return index;
   }

   static {
      // Two seconds for the progress that tick computes on the profile screen.
      timeoutMillis = 2000;
   }
}
