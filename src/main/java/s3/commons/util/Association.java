package s3.commons.util;

import java.util.Collection;

/**
 * An {@code Association} is a relation between two (relatively arbitrary) objects.
 * An object of type {@code L} can be associated with many objects of type {@code R}
 * and vice-versa.
 *
 * @see             AssociationImpl
 * @see             ThreadSafeAssociation
 * @param <L>       The class on the left side of the relation.
 * @param <R>       The class on the right side of the relation.
 */
public interface Association<L, R>
{
	public boolean contains(Object left, Object right);
	public boolean containsLeft(Object left);
	public boolean containsRight(Object right);
	
	public void add(L left, R right);
    
	public void remove(L left, R right);
	public void removeLeft(L left);
	public void removeRight(R right);
	
	public Collection<L> getLeft();
	public Collection<R> getRight();
	public Collection<L> getLeft(Object right);
	public Collection<R> getRight(Object left);
	
	public int getLeftCount();
	public int getRightCount();
	public int getLeftCount(Object right);
	public int getRightCount(Object left);
	public L getLeftElement(Object right);
	public R getRightElement(Object left);
	
	public boolean isEmpty();
	
	public void clear();
	
	public int size();
}
