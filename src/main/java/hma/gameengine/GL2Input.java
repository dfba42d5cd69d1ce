package hma.gameengine;

import android.view.MotionEvent;

import hma.kingdomcraft.Util;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

/**
 * Queues raw touches for the render loop and chooses among the gesture events registered during a
 * frame.
 */
public class GL2Input
{
	public static class HitResult { public boolean hit = false; public GL2Vector hitpos = null; public float distance = -1; }
	
	private Queue <Motion> motionEvents = null;
	public Motion activeMotion = null;
	
	public static class GestureEvent
	{
		public long eventTime = -1;
		public String hitObjectName = null;
		public Object hitObject = null;
		public GL2Vector hitPos = null;
		public Object parentClass = null;
		public float distance = 0;
		public int eventAction = 0;
		public int priority = 0;
		public GestureEvent (HitResult hit, String name, Object object, int action, int priority, Object parentClass)
		{
			this.hitObject = object;
			this.hitObjectName = name;
			this.hitPos = hit.hitpos;
			this.distance = hit.distance;
			this.priority = priority;
			this.eventAction = action;
			this.eventTime = Util.TIME;
			this.parentClass = parentClass;
		}
	}

	public Stack <GestureEvent> registeredEvents = null;
	
	public interface GL2InputEventHandler
	{
		/**
		 * function that captures multitouch events
		 * return true if the event has been used and a stop notice is sent for processing.
		 * @param evt - event class holds hit and distance information
		 */
		public boolean onTouch3d (Util util, GestureEvent evt);
	}
	

	
	
	
	private long lastdown = 0;
	public static class Motion
	{
		public float x1 = 0, y1 = 0;
		public long eventTime = 0, downEventTime = 0;
		public int action = -1;
	}
	

	public GL2Input ()
	{
		this.motionEvents = new LinkedList<Motion> ();
		this.registeredEvents = new Stack <GestureEvent> ();
	}
	
	/**
	 * input processor render rather than the normal draw
	 */
	public void draw ()
	{
		// Takes one queued motion per frame, skipping a MOVE only while something newer waits.
		// MOVE, MOVE, UP yields UP; DOWN, MOVE yields DOWN and leaves the MOVE queued. Events
		// registered last frame are dropped.
		this.activeMotion = null;
		
		if (!motionEvents.isEmpty ())
		{
			this.activeMotion = motionEvents.poll ();
			
			//skip queued move events while newer ones are waiting
			while  (this.activeMotion != null && this.activeMotion.action == MotionEvent.ACTION_MOVE && !motionEvents.isEmpty ())
			{
				this.activeMotion = motionEvents.poll ();
			}
		}
		
		this.registeredEvents.clear ();
	}
	
	/**
	 * Offers events best-first until the handler returns true. Leftover events are cleared by the
	 * next draw().
	 */
	public void getEvents (Util util, GL2InputEventHandler handler)
	{
		while (!this.registeredEvents.isEmpty () && !handler.onTouch3d (util, getNextRegisteredEvent ()))
		{
			
		}
	}
	
	public GestureEvent getNextRegisteredEvent ()
	{
		GestureEvent output = null;
		
		if (this.registeredEvents.empty ())
		{
			//nothing
		}
		else if (this.registeredEvents.size () == 1)
		{
			output = this.registeredEvents.pop ();
		}
		else
		{
			// Highest priority wins, then smallest distance, and ties keep the earlier-registered
			// event. priority starts below every value, so one event is always picked, negative
			// priorities too.
			int priority = Integer.MIN_VALUE;
			float distance = Float.MAX_VALUE;
			Enumeration<GestureEvent> events = registeredEvents.elements();
			
			
			while (events.hasMoreElements ())
			{
				GestureEvent event = events.nextElement ();
				
				if (event.priority < priority)
				{
					continue;
				}
				
				if (event.priority > priority)
				{
					output = event;
					distance = event.distance;
					priority = event.priority;
					continue;
				}
				
				if (event.distance < distance)
				{
					output = event;
					distance = event.distance;
				}
			}
			
			if (output != null)
			{
				this.registeredEvents.remove (output);
			}
		}

		
		
		return output;
	}

	public void clearEvents ()
	{
		this.registeredEvents.clear ();
		this.motionEvents.clear ();
		this.activeMotion = null;
	}

	public void onMultiTouch (int action, float eventX, float eventY)
	{
		Motion motion = new Motion ();
		motion.x1 = eventX;
		motion.y1 = eventY;
		motion.eventTime = Util.TIME;
		
		if (action == MotionEvent.ACTION_DOWN)
		{
			this.lastdown = motion.eventTime;
		}
		
		// downEventTime is the time of the latest ACTION_DOWN (0 before any), so later moves and
		// ups can tell how long the touch has lasted.
		motion.downEventTime = this.lastdown;
		motion.action = action;
		
		motionEvents.add (motion);
	}
}
