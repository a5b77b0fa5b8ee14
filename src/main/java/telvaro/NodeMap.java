package telvaro;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.ResourceLoader;

public final class NodeMap
implements CommandListener
{
	/** Node map file's format version. */
	private static final String FORMAT_VERSION = "0.1";
	
	/**
	 * Node flag bits, tested against NODE_INDEX_FLAGS.
	 */
	public static final int NODE_FLAG_REMEMBER_CURSOR = 1 << 0;
	public static final int NODE_FLAG_RESET_CURSOR = 1 << 1;
	public static final int NODE_FLAG_REMEMBER_ALT_PARENT = 1 << 2;
	public static final int NODE_FLAG_DISABLE_INPUT = 1 << 12;
	public static final int NODE_FLAG_DISABLE_UI = 1 << 11;
	public static final int NODE_FLAG_DISABLE_CURSOR = 1 << 10;

	/**
	 * Trigger flag bits. A trigger with either bit set cannot be selected or applied.
	 */
	public static final int TRIGGER_FLAG_SKIP_OVER = 1 << 0;
	public static final int TRIGGER_FLAG_SKIP_FORWARD = 1 << 1;

	/**
	 * 11 file fields plus the two trigger counts.
	 */
	public static final int NODE_FIELDS_COUNT = 13;
	
	public static final int NODE_INDEX_TYPE = 0;
	public static final int NODE_INDEX_VALUE = 1;
	public static final int NODE_INDEX_ON_TRIGGER = 3;
	public static final int NODE_INDEX_ON_EXIT = 4;
	public static final int NODE_INDEX_ON_LEFT = 5;
	public static final int NODE_INDEX_ON_RIGHT = 6;
	public static final int NODE_INDEX_FLAGS = 7;
	public static final int NODE_INDEX_FORWARD = 8; 
	public static final int NODE_INDEX_BACKWARD = 9; 
	public static final int NODE_INDEX_VALUE_MASK = 10; 
	public static final int NODE_INDEX_TRIGGERS_COUNT = 11;  
	public static final int NODE_INDEX_TRIGGERS_COUNT_EX = 12;  

	public static final int TRIGGER_FIELDS_COUNT = 8;
	
	public static final int TRIGGER_INDEX_ON_PRESS = 1;
	public static final int TRIGGER_INDEX_ON_PRESS_AGAIN = 2; 
	public static final int TRIGGER_INDEX_VALUE = 3;
	public static final int TRIGGER_INDEX_VALUE_MASK = 5;
	public static final int TRIGGER_INDEX_VALUE_BLOCK = 6;
	public static final int TRIGGER_INDEX_FLAGS = 7;

	public static final int EFFECT_FIELDS_COUNT = 5;
	
	public static final int EFFECT_INDEX_ICON = 3;

	public static final int EFFECT_TYPE_GOTO = 0;
	public static final int EFFECT_TYPE_CALL = 1;
	public static final int EFFECT_TYPE_TRIGGER = 2;
	public static final int EFFECT_TYPE_FORWARD = 3;
	public static final int EFFECT_TYPE_BACKWARD = 4;
	public static final int EFFECT_TYPE_RETURN = 5;
	public static final int EFFECT_TYPE_ALT_RETURN = 6;
	public static final int EFFECT_TYPE_ON_LEFT = 7; 
	public static final int EFFECT_TYPE_ON_RIGHT = 8;
	
	private static final int PAUSESTATE_NONE = 0;

	private static int[]
	  imageIds,
	  effects,
	  nodes;
	  
	private static int[][] triggers;
	private static int[]
	  parents,
	  altParents,
	  cursors;
	  
	/**
	 * -1 means no node has been entered yet.
	 */
	private static int currentNode = -1;
	
	private static Engine[] actors = new Engine[3];
	private static int actorCount;
	
	private static int screenWidth, screenHeight;
	
	private static boolean 
	  inputEnabled = true,
	  loaded;
	
	private static int frameCount;
	
	private static int lastDirection;

	private static int[] 
	  nodeBuffer = new int[NODE_FIELDS_COUNT], 
	  currentNodeData = new int[NODE_FIELDS_COUNT];
	
	private static int[] currentTriggers;
	
	private static int[] effectBuffer = new int[EFFECT_FIELDS_COUNT];
	
	private static int pauseState = PAUSESTATE_NONE;
	
	private static int disabledMask;

	private static int pendingInput;
	
	private  NodeMap() {
		
	}
	
	/**
	 * Loads only once; calls after a successful load do nothing.
	 */
	public static final void load(String file) {
		if (loaded)
			return;
		DataInputStream in = null;
		try {
			
			String version;
			
			in = ResourceLoader.openStream(file);					

			version = in.readUTF();

			// On a version mismatch or any exception, loaded stays false, so a later call tries
			// again.
			if (!version.equals(FORMAT_VERSION)) {
				
				in.close();
				
				in = null;
				
				return;
			}
			
			int i, j;
			
			// Load used images from list and store image IDs into table:
			
			int count = in.readUnsignedShort();
			
			imageIds = new int[count];
			
			for (i = 0; i < count; i++)
				for (j = 0; j < 1; j++)
					imageIds[i+j] = in.readShort();
			
			// Load effects:
			
			count = in.readUnsignedShort();
			
			// Effect i's fields start at i * 5. Slots 0 and 1 hold effect types, slot 2 their
			// shared parameter, and slot 3 an icon index into imageIds.
			effects = new int[count * EFFECT_FIELDS_COUNT];
			
			for (i = 0; i < count; i++)					
				for (j = 0; j < EFFECT_FIELDS_COUNT; j++)
					effects[i * EFFECT_FIELDS_COUNT + j] = in.readShort();									
			
			// Load node map data to memory:
			
			count = in.readUnsignedShort();
			
			// Node i's fields start at i * 13. For example, node 2's flags are at 26 + 7 = 33.
			nodes = new int[count * NODE_FIELDS_COUNT];
			
			parents = new int[count];
			altParents = new int[count];
			
			// -1 means "no parent". RETURN, ALT_RETURN and getNodeValue stop on it.
			for (i = 0; i < count; i++) {
				parents[i] = -1;
				altParents[i] = -1;
			}
			
			cursors = new int[count];
			
			triggers = new int[count][];
			
			for (i = 0; i < count; i++) {
								
				// Only 11 fields per node come from the file. The two trigger-count slots at the
				// end are filled from the count that follows.
				for (j = 0; j < NODE_FIELDS_COUNT - 2; j++)
					nodes[i * NODE_FIELDS_COUNT  + j] = in.readShort();
				
				// Load triggers:
				
				int triggerCount = in.readUnsignedShort();
				
				nodes[i * NODE_FIELDS_COUNT + NODE_INDEX_TRIGGERS_COUNT] = triggerCount;
				// Both counts start equal. setTriggers later updates only
				// NODE_INDEX_TRIGGERS_COUNT, so the _EX slot keeps the count as loaded.
				nodes[i * NODE_FIELDS_COUNT + NODE_INDEX_TRIGGERS_COUNT_EX] = triggerCount;
				
				// Each trigger takes 8 ints, so triggerCount << 3 equals
				// triggerCount * TRIGGER_FIELDS_COUNT and trigger j starts at j << 3. For example,
				// 3 triggers take 24 ints and trigger 2 starts at 16. All shift-based indexing in
				// this class depends on TRIGGER_FIELDS_COUNT staying 8.
				triggers[i] = new int[triggerCount << 3];
				
				for (j = 0; j < triggerCount; j++) 
					for (int k = 0; k < TRIGGER_FIELDS_COUNT; k++)  
						triggers[i][(j << 3) + k] = in.readShort();  				
			}
			
			in.close();
			
			in = null;

			loaded = true;
		}
		catch (Exception __) {
			
			// A read error leaves the stream open; close it here.
			try {
				if (in != null)
					in.close();
			}
			catch (Exception e) {
			}
		}
	}	
	
	public static final void setScreenSize(int width, int height) {
		
		screenWidth = width;
		screenHeight = height;
	}
	
	
	/**
	 * Fails on null or when all 3 slots are used.
	 */
	public static final boolean addActor(Engine actor) {
		
		if (actor == null || actorCount >= 3)
			
			return false;
						
		actors[actorCount++] = actor;
		
		return true;
	}
	
	/** Sets nodeIndex as current node. */
	public static final void navigateTo(int nodeIndex, boolean keepParent) {
		
		if (nodeIndex < 0 || nodeIndex >= parents.length)
			
			return;					
		
		if (currentNode != -1) {
			
			int flags = nodes[currentNode * NODE_FIELDS_COUNT + NODE_INDEX_FLAGS];
			
			if ((flags & NODE_FLAG_REMEMBER_CURSOR) == 0) {
				// Node does not remember cursor position:
				
				cursors[currentNode] = 0;
			}
			if (keepParent)
				// Set parent node ID for next node:
				
				parents[nodeIndex] = currentNode;

			if ((nodes[nodeIndex * NODE_FIELDS_COUNT + NODE_INDEX_FLAGS] & NODE_FLAG_REMEMBER_ALT_PARENT) != 0) {
				
				// The alternative parent is replaced when it is unset, or when it differs from the
				// alternative parent of the node being left.
				if (altParents[nodeIndex] == -1 || altParents[nodeIndex] != altParents[currentNode])
				
					altParents[nodeIndex] = currentNode;
			}				
		}
		
		boolean allowMove = allActorsAllow(nodes[nodeIndex * NODE_FIELDS_COUNT + NODE_INDEX_VALUE_MASK], nodeIndex);

		// Only direction 2 (set by moveCursor(2)) follows FORWARD links; every other last
		// direction follows BACKWARD links.
		boolean forward = lastDirection == 2;
		
		int origIndex = nodeIndex;
		
		// While an actor refuses the target's value mask, follow the node's forward or backward
		// link. If the chain ends in -1, the last refused node's OnLeft event runs and the current
		// node does not change.
		while (!allowMove) {
			
			// One of the actor classes does not allow value of node we are trying to enter.
			
			nodeIndex = nodes[nodeIndex * NODE_FIELDS_COUNT + (forward ? NODE_INDEX_FORWARD : NODE_INDEX_BACKWARD)];
			
			if (nodeIndex == -1) {
				
				runNodeEvent(origIndex, NODE_INDEX_ON_LEFT);
				
				return;
			}
			
			allowMove = allActorsAllow(nodes[nodeIndex * NODE_FIELDS_COUNT + NODE_INDEX_VALUE_MASK], nodeIndex);

			origIndex = nodeIndex;
		}

		int oldNode = currentNode, newNode = nodeIndex;
		
		if (newNode != -1) {
			
			int[] data;

			//** Check triggers of next node:
			
			// currentNode is still the old node here, so this reads through nodeBuffer, not
			// currentNodeData.
			data = getNodeData(newNode);
			
			int count = nodes[newNode * NODE_FIELDS_COUNT + NODE_INDEX_TRIGGERS_COUNT];
			
			int[] tri = triggers[newNode];
			
			//* Clear this node's cursor, keeping the old one for a node that remembers it: 
			
			int kept = cursors[newNode];
			
			cursors[newNode] = -1;
			
			int value, allowed;
				
			for (int i = 0; i < count; i++) {
				
				value = i << 3;
				
				//* Check if trigger is set with f/o values:
				
				if ((value = tri[value + TRIGGER_INDEX_VALUE_MASK]) != -1) {
					
					allowed = 1;
					
					for (int j = 0; j < actorCount; j++)						
						
						if (!actors[j].isCommandEnabled(value, parents[newNode])) {
							
							allowed = 0;											
							
							break;
						}					
					
					if (allowed == 0)
						// An actor refuses the trigger's value:
						
						tri[(i << 3) + TRIGGER_INDEX_FLAGS] |= TRIGGER_FLAG_SKIP_OVER;
					
					else
						// All actors accept the trigger's value:  
						
						tri[(i << 3) + TRIGGER_INDEX_FLAGS] &= ~TRIGGER_FLAG_SKIP_OVER; 
				}
				else
					tri[(i << 3) + TRIGGER_INDEX_FLAGS] &= ~TRIGGER_FLAG_SKIP_OVER;
				
				//* Check if trigger is set with f/o blocking values:
				
				if ((value = tri[(i << 3) + TRIGGER_INDEX_VALUE_BLOCK]) != -1) {
					
					allowed = 1;
					
					for (int j = 0; j < actorCount; j++)
						
						if (!actors[j].isSoftKeyEnabled(value)) {
							
							allowed = 0;											
							
							break;
						}
					
					if (allowed == 0)
						// An actor refuses the trigger's blocking value.
						
						tri[(i << 3) + TRIGGER_INDEX_FLAGS] |= TRIGGER_FLAG_SKIP_FORWARD;
					
					else
						// All actors accept the trigger's blocking value:
						
						tri[(i << 3) + TRIGGER_INDEX_FLAGS] &= ~TRIGGER_FLAG_SKIP_FORWARD; 
				}
				else
					tri[(i << 3) + TRIGGER_INDEX_FLAGS] &= ~TRIGGER_FLAG_SKIP_FORWARD;
				
				
				if (cursors[newNode] == -1 
						&& 
					(tri[(i << 3) + TRIGGER_INDEX_FLAGS] & TRIGGER_FLAG_SKIP_OVER) == 0
						&&
					(tri[(i << 3) + TRIGGER_INDEX_FLAGS] & TRIGGER_FLAG_SKIP_FORWARD) == 0) {
					
					// First selectable trigger becomes this node's cursor.
					
					cursors[newNode] = i;
				}
			} // for (trigger count)
			
			if ((data[NODE_INDEX_FLAGS] & NODE_FLAG_REMEMBER_CURSOR) != 0 && kept >= 0 && kept < count
					&& (tri[(kept << 3) + TRIGGER_INDEX_FLAGS] & (TRIGGER_FLAG_SKIP_OVER | TRIGGER_FLAG_SKIP_FORWARD)) == 0)
				cursors[newNode] = kept;
			
			if (cursors[newNode] == -1)
				cursors[newNode] = 0;
			
			tri = null;
			
			//** Handle disabled input:
			
			if ((data[NODE_INDEX_FLAGS] & NODE_FLAG_DISABLE_INPUT) != 0)
				
				inputEnabled = false;
			
			else
				inputEnabled = true;
		}
		
		//* Call actors' node change methods:
		
		for (int i = 0; i < actorCount; i++)
			actors[i].enterMenu(oldNode, newNode);
		
		// currentNode changes only after enterMenu, so during that call getCurrent() still
		// returns the old node.
		currentNode = nodeIndex;			
		
		if (currentNode != -1) {
			// Update currentNode * buffers:
			
			System.arraycopy(nodes, currentNode * NODE_FIELDS_COUNT, currentNodeData, 0, currentNodeData.length);
			
			currentTriggers = new int[triggers[currentNode].length];		
			
			System.arraycopy(triggers[currentNode], 0, currentTriggers, 0, currentTriggers.length);
		}
	}
	
	public static final void render(Graphics g) {
		
		// Pass rendering to actor classes:
		
		int msg = 0;
		
		for (int i = 0; i < actorCount; i++)
			msg |= actors[i].drawMenu(g);
		
		// Bit 8 of the actors' messages hides the action icons:
		
		if ((msg & 8) != 0 
				|| 
			pauseState != PAUSESTATE_NONE)
			
			return;
		
		g.setColor(0xffffff);
		
		// Render action icons:
		
		int acID;
		
		int[] ed;
		
		if ((acID = currentNodeData[NODE_INDEX_ON_LEFT]) != -1) {
				
			ed = getEffectData(acID); 
			
			// Icons sit 2 pixels in from the bottom corners.
			g.drawImage(ResourceLoader.getImage(imageIds[ed[EFFECT_INDEX_ICON]]), 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);			
		}
			
		if ((acID = currentNodeData[NODE_INDEX_ON_RIGHT]) != -1) {
			
			ed = getEffectData(acID);
			
			g.drawImage(ResourceLoader.getImage(imageIds[ed[EFFECT_INDEX_ICON]]), screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);						
		}
	}
		
	public static final void update() {
		
		///// Handle input:
		
		int type, flags;					
		
		
		// A node flagged to disable input takes no cursor or fire keys; its soft keys still work.
		if (inputEnabled) {
			
			// Requires a current node; call navigateTo before the first update.
			type = nodes[currentNode * NODE_FIELDS_COUNT + NODE_INDEX_TYPE];
			flags = nodes[currentNode * NODE_FIELDS_COUNT + NODE_INDEX_FLAGS];
		
			if (isPressed(33024)) 
				// Select correct position:
			
				moveCursor(1);		

			else if (isPressed(16388)) 
				moveCursor(0);
			
		
		
			else if (isPressed(4112)) {
				// The event runs before moveCursor(2). Any navigation it causes therefore sees the
				// previous lastDirection.
				runNodeEvent(currentNode, NODE_INDEX_ON_TRIGGER);
			
				moveCursor(2);
			}
			else if (isPressed(8256)) {   
				runNodeEvent(currentNode, NODE_INDEX_ON_EXIT);
						
				moveCursor(3);
			}
		
			else if (isPressed(65568)) {
			
				// On reset-cursor nodes, the select input runs OnLeft instead. Type 1 nodes never
				// apply triggers here.
				if ((flags & NODE_FLAG_RESET_CURSOR) != 0)
				
					// Run node's OnLeft action instead of a trigger:
				
					runNodeEvent(currentNode, NODE_INDEX_ON_LEFT);   				
			
				else if (type != 1)					
					// Trigger selected option:
				
					applyCurrentTriggers();
			}
		}
		
		// Handle left/right commands:
		
		if (pauseState == PAUSESTATE_NONE) {
			
			if (isPressed(131072))				
				// Left command:
				
				runNodeEvent(currentNode, NODE_INDEX_ON_LEFT);
			
			else if (isPressed(262144))			
				// Right command:
				
				runNodeEvent(currentNode, NODE_INDEX_ON_RIGHT);
		}				
		
		// pendingInput is delivered once, then cleared.
		if (pendingInput != 0) {
			
			// Notify actors of input, if any:
			
			notifyActors(pendingInput);
			
			pendingInput = 0;
		}
		
		// Pass update() call to actors:
		
		for (int i = 0; i < actorCount; i++)
			actors[i].update();
		
		frameCount++;
	}
		
	private static final void runNodeEvent(int nodeIndex, int evType) {
		
		int effect; 
		
		if ((effect = nodes[nodeIndex * NODE_FIELDS_COUNT + evType]) != -1) {
			
			int offset = effect * EFFECT_FIELDS_COUNT;
			
			// Both effect types run in order with the same parameter. If the first one navigates,
			// the second one acts on the new current node.
			applyEffect(effects[offset], effects[offset + 2]);	
			
			applyEffect(effects[offset + 1], effects[offset + 2]);
		}
	}
	
	private static final void moveCursor(int direction) {
		
		if ((currentNodeData[NODE_INDEX_FLAGS] & NODE_FLAG_DISABLE_UI) != 0)
			
			return;
		
		lastDirection = direction;
		
		if ((direction == 0 || direction == 1) && currentNodeData[NODE_INDEX_TYPE] != 1) {
			// For Up/Down inputs only in non-linear nodes:
			
			int count = nodes[currentNode * NODE_FIELDS_COUNT + NODE_INDEX_TRIGGERS_COUNT];
			
			int pos = cursors[currentNode];
			
			int flags;
			
			boolean forward = direction == 1;
			
			int tries = count;
			
			do {
			
				// The cursor wraps around. With 4 triggers, moving forward from 3 gives 0, and
				// moving back from 0 gives 3. Triggers flagged SKIP_OVER or SKIP_FORWARD are
				// passed over; after one full turn the cursor is back where it was.
				pos = forward ? pos + 1 : pos - 1;
					
				if (pos < 0)
				
					pos = count - 1;
				
				else if (pos >= count)
	
					pos = 0;
			}
			while (--tries > 0
					&&
				   ((((flags = triggers[currentNode][(pos << 3) + TRIGGER_INDEX_FLAGS])) & TRIGGER_FLAG_SKIP_FORWARD) != 0
					|| 
				   ((flags & TRIGGER_FLAG_SKIP_OVER) != 0)));
			
			// A node without triggers keeps its cursor.
			if (count > 0)
				cursors[currentNode] = pos;						
		}
		
		// pass input to actor classes:
		
		for (int i = 0; i < actorCount; i++)
			
			actors[i].playCommandSound(direction);			
	}
	
	public static final void resetCursor() {
		
		cursors[currentNode] = 0;
	}
	
	public static final void setCursor(int node, int position) {
		
		cursors[node] = position;
	}
		
	private static final void applyCurrentTriggers() {
		
		if ((currentNodeData[NODE_INDEX_FLAGS] & NODE_FLAG_DISABLE_CURSOR) != 0)
			
				return;			

		int flags;
		
		int[] trig = triggers[currentNode];
		
		int pos = cursors[currentNode] << 3;
				
		// Handle trigger's commands:				
		
		if (pos + TRIGGER_FIELDS_COUNT > trig.length
				||
			((flags = trig[pos + TRIGGER_INDEX_FLAGS]) & TRIGGER_FLAG_SKIP_OVER) != 0 
				|| 
			(flags & TRIGGER_FLAG_SKIP_FORWARD) != 0)
			
			return;						
			
		int param = trig[pos + TRIGGER_INDEX_VALUE];				
		
		applyEffect(trig[pos + TRIGGER_INDEX_ON_PRESS], param);
			
		applyEffect(trig[pos + TRIGGER_INDEX_ON_PRESS_AGAIN], param);		
	}
	
	private static final void applyEffect(int effType, int parameter) {
		
		int next;
		
		if (effType < 0)
			
			return;
		
		else if (effType == EFFECT_TYPE_GOTO)			
			navigateTo(parameter, false);			
					
		else if (effType == EFFECT_TYPE_CALL)					
			navigateTo(parameter, true);
		
		else if (effType == EFFECT_TYPE_FORWARD) {							
			
			if ((next = currentNodeData[NODE_INDEX_FORWARD]) != -1) {										
				
				// Forward and backward moves pass our alternative parent on, unless the target
				// node keeps its own.
				if ((nodes[next * NODE_FIELDS_COUNT + NODE_INDEX_FLAGS] & NODE_FLAG_REMEMBER_ALT_PARENT) == 0)
					
					// Next node doesn't manage its alternative parent, so pass ours to it:
					
					altParents[next] = altParents[currentNode];
								
				navigateTo(next, false);
			}										
		}

		else if (effType == EFFECT_TYPE_BACKWARD) {
			
			if ((next = currentNodeData[NODE_INDEX_BACKWARD]) != -1) {
				
				if ((nodes[next * NODE_FIELDS_COUNT + NODE_INDEX_FLAGS] & NODE_FLAG_REMEMBER_ALT_PARENT) == 0)
					
					altParents[next] = altParents[currentNode];
				
				navigateTo(next, false);
			}										
		}
		
		else if(effType == EFFECT_TYPE_RETURN) {
			
			// Return to parent node:
			
			if (currentNode != -1 && parents[currentNode] != -1)
				
				navigateTo(parents[currentNode], false);
		}
		else if (effType == EFFECT_TYPE_ALT_RETURN) {
			
			// Return to alternative parent node:
			
			if (currentNode != -1 && altParents[currentNode] != -1)
				
				navigateTo(altParents[currentNode], false);
		}
		
		else if (effType == EFFECT_TYPE_TRIGGER)
			
			applyCurrentTriggers();
		
		else if (effType == EFFECT_TYPE_ON_LEFT)
			
			runNodeEvent(currentNode, NODE_INDEX_ON_LEFT);
				
		else if (effType == EFFECT_TYPE_ON_RIGHT)
			
			runNodeEvent(currentNode, NODE_INDEX_ON_RIGHT);
		
		// pass current effect object to actor classes:
		
		for (int i = 0; i < actorCount; i++)
			
			actors[i].handleAction(effType, currentNode, parameter);
	}
	
	/**
	 * Called as the menus hand over to another engine state. The current node is kept: a paint
	 * that is still running while the state changes must find one, and the next navigateTo
	 * replaces it.
	 */
	public static final void close() {
		
	}
	
	public static final int getCurrent() {
		
		return currentNode;
	}
	
	public static final int getCursor() {
		
		// Returns -1 before load or before any node is entered.
		return cursors != null && currentNode != -1 ? cursors[currentNode] : -1;
	}
	
	public static final int getParent(int node) {
		
		return parents != null ? parents[node] : -1;
	}

	/**
	 * Returns shared buffers. The next call for another node overwrites nodeBuffer, and changes to
	 * the current node's array change currentNodeData.
	 */
	public static final int[] getNodeData(int node) {
		
		if (node == currentNode)
			
			return currentNodeData;
		
		else 
			// Get data directly from node map:
			
			System.arraycopy(nodes, node * NODE_FIELDS_COUNT, nodeBuffer, 0, nodeBuffer.length);
			
			return nodeBuffer;
	}
	
	public static final void setTriggers(int node, int[] triggerData) {
		// Replace node's triggers with the given one-dimensional array:
		
		triggers[node] = new int[triggerData.length];
		
		// Ints beyond a whole multiple of 8 are copied but not counted as a trigger.
		int count = triggerData.length / TRIGGER_FIELDS_COUNT;
		
		System.arraycopy(triggerData, 0, triggers[node], 0, triggerData.length);
		
		nodes[node * NODE_FIELDS_COUNT + NODE_INDEX_TRIGGERS_COUNT] = count;
		
		// Keeps the current node's cached copies in step with the map.
		if (node == currentNode) {
		
			currentTriggers = new int[triggerData.length];
			
			System.arraycopy(triggerData, 0, currentTriggers, 0, triggerData.length);
 		
			currentNodeData[NODE_INDEX_TRIGGERS_COUNT] = count;
		}
	}
	
	/**
	 * For the current node this returns the live cached array, not a copy.
	 */
	public static final int[] getTriggers(int node) {
		// Get copy of node's triggers in one-dimensional array: 
		
		if (node == currentNode) 
			
			return currentTriggers;
		
		else {		
	
			int[] ret = new int[triggers[node].length];
			
			System.arraycopy(triggers[node], 0, ret, 0, triggers[node].length);
			
			return ret;
		}		
	}
	
	/**
	 * Returns a shared buffer that the next call overwrites.
	 */
	public static final int[] getEffectData(int index) {
				
		System.arraycopy(effects, index * EFFECT_FIELDS_COUNT, effectBuffer, 0, effectBuffer.length);
		
		return effectBuffer;
	}
		
	/**
	 * A -1 value is inherited from the nearest parent with a value, then from the alternative
	 * parent. For example, if node 5 has -1, parent 2 has -1 and grandparent 0 has 7, the result
	 * is 7.
	 */
	public static final int getNodeValue(int node) {
		
		int value = nodes[node * NODE_FIELDS_COUNT + NODE_INDEX_VALUE];
		
		int ancestor = node;
		
		// A walk longer than the node count has gone round a cycle of parents.
		int steps = parents.length;
		
		while (value == -1 && steps-- > 0 && (ancestor = parents[ancestor]) != -1)
			
			value = nodes[ancestor * NODE_FIELDS_COUNT + NODE_INDEX_VALUE];
		
		if (value == -1 && altParents[node] != -1)
			
			value = nodes[altParents[node] * NODE_FIELDS_COUNT + NODE_INDEX_VALUE];
		
		return value;
	}
	
	private static final boolean allActorsAllow(int value, int node) {
		
		for (int i = 0; i < actorCount; i++)
			
			if (!actors[i].isOptionEnabled(value)) 
				
				return false;
					
		return true;
	}
	
	public static final int getPauseState() {
		
		return pauseState;
	}
	
	public static final void setPauseState(int state) {
		
		if (pauseState != state)
			
			pauseState = state;
	}

	public final void commandAction(Command c, Displayable d) {
	

	}

	public static final void setDisabled(int keyMask, boolean disabled) {
		
		if (disabled)
			
			disabledMask |= keyMask;
		
		else
			disabledMask	&= ~keyMask;
	}

	
	private static final boolean isPressed(int button) {
		
		// Disabled key bits are cleared before the key state is asked for.
		return Engine.isPressed(button & ~disabledMask);
	}
	
	public static final void sendInput(int input, boolean direct) {
		
		// The direct flag is ignored; actors are notified at once:
		
		notifyActors(input);
		
	}
	
	private static final void notifyActors(int input) {
		
		// Bit 1 goes to checkNavigation and bit 4 to resetTimer. Both fire if both bits are set.
		if ((input & 1) != 0)
			
			for (int i = 0; i < actorCount; i++)
				
				actors[i].checkNavigation();
			
		
		if ((input & 4) != 0)

			for (int i = 0; i < actorCount; i++)
				
				actors[i].resetTimer();
	}
		
}
