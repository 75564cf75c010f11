/*
 * Collects per-side settings for an Association: uniqueness, enforced uniqueness, sorting with an
 * optional comparator, plus thread safety. Each setter changes this builder and returns it for
 * chaining. No setter clears a flag once it is set. create passes the current settings to
 * AssociationImpl and, unless notThreadSafe was called, wraps the result in ThreadSafeAssociation.
 * The builder keeps its state, so repeated create calls give new associations with the same
 * settings.
 */
package s3.commons.util;

import java.util.Comparator;

/**
 * Builder for configuring {@link Association} objects.
 */
public final class AssociationBuilder<L, R>
{        
    /**
     * Defaults to true, so every created association is wrapped unless notThreadSafe is called.
     */
    private boolean threadSafe = true;
    
    private boolean leftUnique = false;
    private boolean leftEnforceUniqueness = false;
    private boolean leftSorted = false;
    private Comparator<L> leftComparator = null;

    private boolean rightUnique = false;
    private boolean rightEnforceUniqueness = false;
    private boolean rightSorted = false;
    private Comparator<R> rightComparator = null;

    public AssociationBuilder<L, R> notThreadSafe()
    {
        this.threadSafe = false;
        return this;
    }

    public AssociationBuilder<L, R> leftUnique()
    {
        this.leftUnique = true;
        return this;
    }

    public AssociationBuilder<L, R> leftEnforceUnique()
    {
        // Enforcing implies unique, so isLeftUnique reports true after this call whatever the call
        // order.
        leftUnique = true;
        this.leftEnforceUniqueness = true;
        return this;
    }

    public AssociationBuilder<L, R> leftSorted()
    {
        this.leftSorted = true;
        return this;
    }

    public AssociationBuilder<L, R> leftComparator(Comparator<L> leftComparator)
    {
        // Supplying a comparator also marks the side as sorted, even when the comparator passed is
        // null.
        leftSorted = true;
        this.leftComparator = leftComparator;
        return this;
    }

    public AssociationBuilder<L, R> rightUnique()
    {
        rightUnique = true;
        return this;
    }

    public AssociationBuilder<L, R> rightEnforceUnique()
    {
        // Same implication as on the left side: enforcing marks the right side unique.
        rightUnique = true;
        this.rightEnforceUniqueness = true;
        return this;
    }

    public AssociationBuilder<L, R> rightSorted()
    {
        this.rightSorted = true;
        return this;
    }

    public AssociationBuilder<L, R> rightComparator(Comparator<R> rightComparator)
    {
        rightSorted = true;
        this.rightComparator = rightComparator;
        return this;
    }

    /*
     * Accessors
     */

    public boolean isThreadSafe()
    {
        return threadSafe;
    }

    public boolean isLeftUnique()
    {
        return leftUnique;
    }

    public boolean isLeftEnforceUniqueness()
    {
        return leftEnforceUniqueness;
    }

    public boolean isLeftSorted()
    {
        return leftSorted;
    }

    public Comparator<L> getLeftComparator()
    {
        return leftComparator;
    }

    public boolean isRightUnique()
    {
        return rightUnique;
    }

    public boolean isRightEnforceUniqueness()
    {
        return rightEnforceUniqueness;
    }

    public boolean isRightSorted()
    {
        return rightSorted;
    }

    public Comparator<R> getRightComparator()
    {
        return rightComparator;
    }

    public Association<L, R> create()
    {
        // The arguments go left group first, then right group, each as unique, enforce, sorted,
        // comparator.
        final Association<L, R> association = new AssociationImpl<L, R>(
                leftUnique, leftEnforceUniqueness, leftSorted, leftComparator,
                rightUnique, rightEnforceUniqueness, rightSorted, rightComparator);

        // The plain association is built first and then, if needed, wrapped, so callers receive
        // the wrapper rather than the inner instance.
        return (isThreadSafe() ? new ThreadSafeAssociation<L, R>(association)
                : association);
    }
}
