/*
 * Holds one step of route guidance: the junction's coordinate, the street name, the guide text,
 * the turn direction and the distance left to that junction. The direction arrives as an integer
 * code through setDirection. It is read back as the enum, or as an English phrase from
 * getDirectionWords. The copy constructor builds its own coordinate and strings for the copy.
 */
package com.jalnedex.mobson.view;

/** 
 * 说明 路由信息数据结构
 */
public class RouteStepInfo
{
	// 路口坐标
	private GeoCoord coord; 

	// 道路名
	private String streetName;
	private String guideInfo;
	// 转弯信息
	public enum eRouteDirection
	{
		eRouteDirection_None,
		eRouteDirection_Backward,
		eRouteDirection_Forward,
		eRouteDirection_Left,
		eRouteDirection_LeftUp,
		eRouteDirection_Left_Backward,
		eRouteDirection_Right,
		eRouteDirection_RightUp,
		eRouteDirection_Right_Backward,
		
		// 环岛相关 l指左行 r指右行
		roundabout_r1,
		roundabout_r2,
		roundabout_r3,
		roundabout_r4,
		roundabout_r5,
		roundabout_r6,
		roundabout_r7,
		roundabout_r8,
		
		roundabout_l1,
		roundabout_l2,
		roundabout_l3,
		roundabout_l4,
		roundabout_l5,
		roundabout_l6,
		roundabout_l7,
		roundabout_l8,
	};

	/**
	 * Null until setDirection gets a code from 0 to 24; any other code leaves it as it was.
	 */
	private  eRouteDirection direction;

	// [现在位置]和当前路口的[剩余距离]，单位为[米]
	private float distance;

	public float getDistance() {
		return distance;
	}
	
	public eRouteDirection getDirection() {
		return direction;
	}

	public GeoCoord getCoord() {
		return coord;
	}
	
	/**
	 * Writes into the existing GeoCoord instead of replacing it, so an object taken earlier from
	 * getCoord sees the new values.
	 */
	public void setCoord(double x, double y)
	{
		coord.SetValues(x, y);
	}

	/**
	 * Every field except direction starts set: empty strings, a fresh coordinate and a distance of
	 * zero.
	 */
	public RouteStepInfo()
	{
		super();
		coord = new GeoCoord();
		streetName = new String();
		guideInfo = new String();
	}
	
    /**
     * rsi, its street name and its guide text must be non-null, because new String throws on null.
     * The enum value is shared, since each enum constant is a single instance.
     */
    public RouteStepInfo(RouteStepInfo rsi)
    {
    	super();
    	
    	coord = new GeoCoord(rsi.coord);
    	streetName = new String(rsi.streetName);
    	guideInfo = new String(rsi.guideInfo);
    	direction = rsi.direction;
    	distance = rsi.distance;
    }
    
	public void setDistance(float distance) {
		this.distance = distance;
	}
	
	/**
	 * Code 0 maps to none. Codes 1 to 8 map to roundabout_r1 to r8, and 9 to 16 map to
	 * roundabout_l1 to l8 (the code minus 8, so 11 gives l3). Codes 17 to 19 give left-up, left
	 * and left-backward, 20 to 22 give the matching right turns, 23 gives backward and 24 gives
	 * forward.
	 */
	public void setDirection(int index) {
		switch (index) {
		case 0:
			direction =eRouteDirection.eRouteDirection_None;
			break;
		case 1:
		direction = eRouteDirection.roundabout_r1;
		break;
	case 2:
		direction = eRouteDirection.roundabout_r2;
		break;
	case 3:
		direction = eRouteDirection.roundabout_r3;
		break;
	case 4:
		direction = eRouteDirection.roundabout_r4;
		break;
	case 5:
		direction = eRouteDirection.roundabout_r5;
		break;
	case 6:
		direction = eRouteDirection.roundabout_r6;
		break;
	case 7:
		direction = eRouteDirection.roundabout_r7;
		break;
	case 8:
		direction = eRouteDirection.roundabout_r8;
		break;
	case 9:
		direction = eRouteDirection.roundabout_l1;
		break;
	case 10:
		direction = eRouteDirection.roundabout_l2;
		break;
	case 11:
		direction = eRouteDirection.roundabout_l3;
		break;
	case 12:
		direction = eRouteDirection.roundabout_l4;
		break;
	case 13:
		direction = eRouteDirection.roundabout_l5;
		break;
	case 14:
		direction = eRouteDirection.roundabout_l6;
		break;
	case 15:
		direction = eRouteDirection.roundabout_l7;
		break;
	case 16:
		direction = eRouteDirection.roundabout_l8;
		break;
		case 17:
			direction = eRouteDirection.eRouteDirection_LeftUp;
			break;
		case 18:
			direction = eRouteDirection.eRouteDirection_Left;
			break;
		case 19:
			direction = eRouteDirection.eRouteDirection_Left_Backward;
			break;
		case 20:
			direction = eRouteDirection.eRouteDirection_RightUp;
			break;
		case 21:
			direction = eRouteDirection.eRouteDirection_Right;
			break;
		case 22:
			direction = eRouteDirection.eRouteDirection_Right_Backward;
			break;
		case 23:
			direction = eRouteDirection.eRouteDirection_Backward;
			break;
		case 24:
			direction = eRouteDirection.eRouteDirection_Forward;
			break;
		}
	}

	public String getStreetName() {
		return streetName;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public String getGuideInfo() {
		return guideInfo;
	}

	public void setGuideInfo(String guideInfo) {
		this.guideInfo = guideInfo;
	}
	
	public String getDirectionWords()
	{
		String strWords = "";
		// No direction yet (see setDirection) has no words either.
		if (direction == null)
			return strWords;
		
		// Only the six left and right turns give a phrase. None, forward, backward and every
		// roundabout value match no case and return the empty string.
		switch(direction)
		{
		case eRouteDirection_Left:
			strWords = "Turn left";
			break;
		case eRouteDirection_Right:
			strWords = "Turn right";
			break;
		case eRouteDirection_LeftUp:
			strWords = "Turn slightly left and go";
			break;
		case eRouteDirection_RightUp:
			strWords = "Turn slightly right and go";
			break;
		case eRouteDirection_Left_Backward:
			strWords = "Turn left and back";
			break;
		case eRouteDirection_Right_Backward:
			strWords = "Turn right and back";
			break;
		}
		
		return strWords;
	}
}
