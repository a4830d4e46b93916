/*
 * Shows the imprint layout through the shared text-fragment base class.
 */
package de.quataro.lattoflex.lattoflex;

import de.quataro.ui.CustomTextFragment;

public class FragmentImprint extends CustomTextFragment{

	@Override
	protected int getMainLayout() 
	{
		return R.layout.fragment_imprint;
	}

}
