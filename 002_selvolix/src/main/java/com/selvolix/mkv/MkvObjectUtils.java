/*
 * Maintains three separate intrusive doubly linked lists of MkvObject, each threaded through its
 * own pair of link fields (obj, type and orig), so one object can sit in all three at once. The
 * add methods push at the front and the delete methods unlink, and both return the head, which
 * callers must store because it can change. The clear methods walk a list and null every link.
 */
package com.selvolix.mkv;

final class MkvObjectUtils
{
	/*-
	 *******************************
         package protected Methods
     *******************************
	 */
	
	static final MkvObject addObjList( MkvObject head ,
									   MkvObject obj )
	{
		if( obj == null )
		{
			return head ;
		}
		
		// The object must not already be linked into this list, or the relinking below would
		// corrupt it. This is only checked when assertions are enabled.
		assert( obj.obj_p == null && 
				obj.obj_n == null ) ;
		
		if( head != null )
		{
			obj.obj_n = head ;
			head.obj_p = obj ;
		}
		// Example: with list A, adding B sets B.obj_n = A and A.obj_p = B, then returns B as the
		// new head.
		head = obj ;
		
		return head ;
	}

	static final MkvObject addObjTypeList( MkvObject head ,
		   MkvObject obj )
	{
		if( obj == null )
		{
			return head ;
		}
		
		assert( obj.type_p == null && 
				obj.type_n == null ) ;
		
		if( head != null )
		{
			obj.type_n = head ;
			head.type_p = obj ;
		}
		head = obj ;
		
		return head ;
	}

	static final MkvObject addObjOrigList( MkvObject head ,
		   MkvObject obj )
	{
		if( obj == null )
		{
			return head ;
		}
		
		assert( obj.orig_p == null && 
				obj.orig_n == null ) ;
		
		if( head != null )
		{
			obj.orig_n = head ;
			head.orig_p = obj ;
		}
		head = obj ;
		
		return head ;
	}

	static final MkvObject delObjList( MkvObject head ,
			MkvObject obj )
	{
		if( obj == null )
		{
			return null ;
		}

		// Removing the head promotes its successor, whose back link is cleared.
		if( obj == head )
		{
			// delete from head
			assert( obj.obj_p == null ) ;
			
			head = obj.obj_n ;
			if( head != null )
			{
				head.obj_p = null ;
			}
		}
		else
		{
			assert( obj.obj_p != null ) ;

			if( obj.obj_n != null )
			{
				obj.obj_n.obj_p = obj.obj_p ;
			}
			// Bridges the neighbours: for A, B, C, deleting B makes A.obj_n = C and C.obj_p = A.
			obj.obj_p.obj_n = obj.obj_n ;
		}

		// Clearing the links lets the object be added again without failing the assertion in
		// addObjList.
		obj.obj_n = null ;
		obj.obj_p = null ;

		return head ;
	}

	static final MkvObject delObjTypeList( MkvObject head ,
			MkvObject obj )
	{
		if( obj == null )
		{
			return null ;
		}

		if( obj == head )
		{
			// delete from head
			assert( obj.type_p == null ) ;
			
			head = obj.type_n ;
			if( head != null )
			{
				head.type_p = null ;
			}
		}
		else
		{
			assert( obj.type_p != null ) ;

			if( obj.type_n != null )
			{
				obj.type_n.type_p = obj.type_p ;
			}
			obj.type_p.type_n = obj.type_n ;
		}

		obj.type_n = null ;
		obj.type_p = null ;

		return head ;
	}

	static final MkvObject delObjOrigList( MkvObject head ,
			MkvObject obj )
	{
		if( obj == null )
		{
			return null ;
		}

		if( obj == head )
		{
			// delete from head
			assert( obj.orig_p == null ) ;
			head = obj.orig_n ;
			if( head != null )
			{
				head.orig_p = null ;
			}
		}
		else
		{
			assert( obj.orig_p != null ) ;

			if( obj.orig_n != null )
			{
				obj.orig_n.orig_p = obj.orig_p ;
			}
			obj.orig_p.orig_n = obj.orig_n ;
		}

		obj.orig_n = null ;
		obj.orig_p = null ;

		return head ;
	}

	static final void clearObjList( MkvObject head )
	{
		for( ; head != null ; )
		{
			// The successor is read before the links are nulled; otherwise the walk would stop
			// after the first node.
			MkvObject next = head.obj_n ;
			head.obj_n = null ;
			head.obj_p = null ;

			head = next ;
		}
	}

	static final void clearObjTypeList( MkvObject head )
	{
		for( ; head != null ; )
		{
			MkvObject next = head.type_n ;
			head.type_n = null ;
			head.type_p = null ;

			head = next ;
		}
	}

	static final void clearObjOrigList( MkvObject head )
	{
		for( ; head != null ; )
		{
			MkvObject next = head.orig_n ;
			head.orig_n = null ;
			head.orig_p = null ;

			head = next ;
		}
	}
}
