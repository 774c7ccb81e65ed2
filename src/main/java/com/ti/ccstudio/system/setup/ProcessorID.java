package com.ti.ccstudio.system.setup;

/**
 * Packs a processor's family, sub-family, revision and driver type into a single ID,
 * and converts between that ID and the processor name (for example "TMS320C5510",
 * "MSP430", "ICEPick_C", "Cortex A").
 * <p>
 * Layout of the ID, from bit 0 upwards:
 * <ul>
 * <li> bits 0-2: driver type (see {@link DriverType})
 * <li> bits 3-9: revision
 * <li> bits 10-21: sub-family
 * <li> bits 22-31: family
 * </ul>
 */

public class ProcessorID {
	
	/*
	 * What type of device this processor is in
	 */
	public static class DriverType {
		/**
		 * Real device on an emulator
		 */
		static final long EMU = 0;
		/**
		 * Simulated device
		 */
		static final long SIM = 1;
		/**
		 * Real device on a DSK board
		 */
		static final long DSK = 2;
		/**
		 * Real device on a module board
		 */
		static final long MOD = 3;
		/**
		 * A non debug device
		 */
		static final long NONDEBUG = 4;
		/**
		 * A router
		 */
		static final long ROUTER = 5;
	}

	/**
	 * Field widths in bits.
	 */
	final static long BITS_TYPE = 3;
	final static long BITS_REV = 7;
	final static long BITS_SUBFAMILY = 12;
	final static long BITS_FAMILY = 10;

	/**
	 * These masks shift an int, so each field width must stay below 31 bits; 12 bits gives 0xFFF.
	 */
	final static long MASK_TYPE = (1 << BITS_TYPE) - 1;
	final static long MASK_REV = (1 << BITS_REV) - 1;
	final static long MASK_SUBFAMILY = (1 << BITS_SUBFAMILY) - 1;
	final static long MASK_FAMILY = (1 << BITS_FAMILY) - 1;

	final static long SHIFT_TYPE = 0;
	final static long SHIFT_REV = 0 + BITS_TYPE;
	final static long SHIFT_SUBFAMILY = 0 + BITS_TYPE + BITS_REV;
	/**
	 * Shifts come out as 3, 10 and 22, so family uses the top 10 bits of the 32-bit ID.
	 */
	final static long SHIFT_FAMILY = 0 + BITS_TYPE + BITS_REV + BITS_SUBFAMILY;

	/**
	 * The 32-bit ProcessorID
	 */
	private long procID;
	
	private static final String ICEPick = "ICEPick_";
	private static final String DRP_SCRIPT = "DRP_SCRIPT_";
	private static final String TMS470R = "TMS470R";
	private static final String TMS370P = "TMS370P";
	private static final String TMS320C = "TMS320C";
	private static final String TMS = "TMS";
	private static final String MSP430 = "MSP430";
	private static final String ARM = "ARM";
	private static final String CORTEX = "Cortex ";
	private static final String ARP32 = "ARP32";
	
	/**
	 * Construct an empty ProcessorID.
	 */
	public ProcessorID() {}
	
	/**
	 * @param procID
	 *            the packed processor ID
	 */
	public ProcessorID(long procID) {
		this.procID = procID;
	}

	/**
	 * Obtain the processor family.
	 * 
	 * @return family 
	 */
	public long getFamily() {
		return (procID >> SHIFT_FAMILY) & MASK_FAMILY;
	}
	
	public void setFamily(long family) {
		// Clears only the family field before OR-ing; values above 0x3FF lose their high bits, so
		// 0x400 stores as 0.
		procID = (procID & ~(MASK_FAMILY << SHIFT_FAMILY)) | ((family & MASK_FAMILY) << SHIFT_FAMILY);
	}

	/**
	 * Obtain the processor sub-family.
	 * 
	 * @return sub-family 
	 */
	public long getSubFamily() {
		return (procID >> SHIFT_SUBFAMILY) & MASK_SUBFAMILY;
	}

	public void setSubFamily(long subFamily) {
		procID = (procID & ~(MASK_SUBFAMILY << SHIFT_SUBFAMILY)) | ((subFamily & MASK_SUBFAMILY) << SHIFT_SUBFAMILY);
	}

	/**
	 * Obtain the processor revision.
	 * 
	 * @return revision
	 */
	public long getRevision() {
		return (procID >> SHIFT_REV) & MASK_REV;
	}
	
	public void setRevision(long revision) {
			procID = (procID & ~(MASK_REV << SHIFT_REV)) | ((revision & MASK_REV) << SHIFT_REV);
	}

	/**
	 * Obtain the type of processor (e.g. simulator, DSK board, etc)
	 * 
	 * @return See DriverType for possible values
	 */
	public long getType() {
		return (procID >> SHIFT_TYPE) & MASK_TYPE;
	}

	/**
	 * Sets the type of processor
	 * 
	 * @param type
	 *            The new type
	 */
	public void setType(long type) {
		procID = (procID & ~(MASK_TYPE << SHIFT_TYPE)) | ((type & MASK_TYPE) << SHIFT_TYPE);		
	}

	/**
	 * @return the packed processor ID
	 */
	public long getProcessorID() {
		return procID;
	}
	
	/**
	 * @param newProcID
	 *            the new packed processor ID
	 */
	public void setProcessorID(long newProcID) {
		procID = newProcID;
	}

	/**
	 * This is a real device, but a non debug agent
	 * 
	 * @return the non-debug status
	 */
	public boolean isNonDebug() {

		if (getType() == DriverType.NONDEBUG)
			return true;

		else
			return false;
	}

	/**
	 * This is a router.
	 * 
	 * @return the router status
	 */
	public boolean isRouter() {

		if (getType() == DriverType.ROUTER)
			return true;

		else
			return false;
	}

	/**
	 * Returns the processor name.<br>
	 * 
	 * ICEPick, DRP script, MSP430, ARM, Cortex and ARP32 cores get their own names.
	 * Other processors are written as "TMS", the 3 digit family, a letter (R for 470,
	 * P for 370, C otherwise), the sub-family as hex digits (F written as X) and the revision.<br>
	 * For sub-families 1-9 the revision is a single digit (X if above 9);
	 * otherwise it is two characters: 00-99, dX for 100-109, Xd for 110-119 and XX above.
	 */
	public String toString() {

		long family = getFamily();
		long subFamily = getSubFamily();
		StringBuilder cstrOut = new StringBuilder();

		if (family == 0xF0) {
			cstrOut.append(ICEPick); 
			cstrOut.append((char)('A' + subFamily));

		} else if (family == 100) {
			cstrOut.append(DRP_SCRIPT); 
			cstrOut.append(Long.toString(subFamily));

		} else if (family == 430) {
			cstrOut.append(MSP430);

		} else if (family == 470 && subFamily == 0) { 

			cstrOut.append(ARM);
			
		} else if (family == 470 && subFamily <= 3) { 
			
			cstrOut.append(ARM);
			// Sub-family 1 gives "ARM7", 2 gives "ARM9" and 3 gives "ARM11".
			cstrOut.append(Long.toString(   ((subFamily)*2) + 5  ));
			
		} else if (family == 470 && subFamily == 13) {  /* 0x0D */

			cstrOut.append(CORTEX);
			cstrOut.append("R");

		} else if (family == 470 && (subFamily == 10 || subFamily == 14)) {  /* 0x0A || 0x0E*/

			cstrOut.append(CORTEX);
			cstrOut.append("M");
			
		} else if (family == 470 && subFamily >= 7 && subFamily <= 21) {  /* 0x07 - 0x15 */

			cstrOut.append(CORTEX);
			cstrOut.append("A");

		} else if (family == 700) {  /* 0x2BC */

			cstrOut.append(ARP32);

		} else {
			cstrOut.append(TMS);
			cstrOut.append(Long.toString(family));
			cstrOut.append(family == 470 ? "R" : (family == 370 ? "P" : "C"));

			if (family == 320) {
				// 0x56 prints as "55" and 0x29 as "28", so parsing these names gives back 0x55 and
				// 0x28 rather than the stored value.
				if (subFamily == 0x56)
					subFamily = 0x55;
				if (subFamily == 0x29)
					subFamily = 0x28;
			}
			
			boolean bFoundNonZero = false;
			 
			/* Add Subfamily */
			for (int i = 2; i >= 0; i--) {
				// Takes the three 4-bit digits of the sub-family, highest first; 0x55 gives "55"
				// and 0x5F gives "5X", but family 370 keeps leading zeros, so 0x05 gives "005".
				int nDigit = (int) ((subFamily >> (i * 4)) & 15);
				if (nDigit == 0) {
					/* Leading zeros are skipped, except for family 370 */
					if (bFoundNonZero || family == 370)
						cstrOut.append('0');

				} else if (nDigit<=9 && nDigit>=1) {
					cstrOut.append((char) ('0' + nDigit));
					bFoundNonZero = true;

				} else if (nDigit==15) {
					cstrOut.append("X");
					bFoundNonZero = true;

				} else {
					cstrOut.append((char) ('A' + (nDigit - 10)));
					bFoundNonZero = true;
				}
			}

			/* Add revision */
			long revision = getRevision();
			// One sub-family digit is followed by one revision digit; parse treats names up to hex
			// 0x9F this way.
			if (subFamily >= 1 && subFamily <= 9) {

				if (revision >= 0 && revision <= 9)
					cstrOut.append((char) ('0' + revision));
				else
					cstrOut.append("X");

			} else {
				// Two characters: revision 5 gives "05", 105 gives "5X", 113 gives "X3", and
				// 120-127 give "XX".
				if (revision < 10)
					cstrOut.append("0");	/* Add a leading zero for single-digit revision. */

				if (revision < 100)	/* Add revision number: 00-99 */
					cstrOut.append(Long.toString(revision));
				else if (revision < 110)	/* Revision 100-109, e.g. 3X */
					cstrOut.append(Long.toString(revision - 100) + "X");
				else if (revision < 120)	/* Revision 110-119, e.g. X3 */
					cstrOut.append("X" + Long.toString(revision - 110));
				else
					cstrOut.append("XX");
			}
		}

		return cstrOut.toString();
	}

	/**
	 * Terse form used by project types
	 * 
	 */
	public String toStringProjectType() {

		// toString reads procID, so the masked fields are cleared in place, and procID must be
		// restored before returning.
		long saveProcId = procID;

		long family = getFamily();
		long mask;

		if (family == 240) 	// ICEPICK
			return("ICEPick");

		if (family == 100)	// DRP_SCRIPT
			return("DRP_SCRIPT");

		/*
		 * Clear the fields that the project type does not depend on:
		 * 1) Family 192: PRU ("TMS192C2026") and CLA ("TMS192C2006", "TMS192C2007") have their own names
		 * 2) TMS320 'C55xx: revision only
		 * 3) Other TMS320: revision and the last sub-family digit
		 * 4) Everything else: revision and sub-family
		 */
		if (family == 192)	// PRU Subtypes
		{
			String result = toString();
			if (result.equals("TMS192C2026"))
				return "PRU";

			if (result.equals("TMS192C2006") || result.equals("TMS192C2007"))
				return "CLA";

			// Mask 0x3f8 clears only the revision bits 3-9, 0x3ff8 also clears the low sub-family
			// digit, and 0x3FFFF8 clears revision and sub-family; the type bits 0-2 are always
			// kept.
			mask = 0x0000; 
		} else if (family == 320) {		// TMS320*
			long sub = getSubFamily();
			// Sub-families 0x50 to 0x5E count as 'C55xx and keep both sub-family digits, giving
			// "C5500".
			if (sub >= 0x50 && sub < 0x5f)
				mask = 0x03f8; 		// 'C55xx clear revision
			else
				mask = 0x3ff8;
		} else 
			mask = 0x3FFFF8;

		procID &= ~mask;

		String result = toString();
		procID = saveProcId;

		if (result.startsWith("TMS320"))
			result = result.substring(6);	// Remove the TMS320

		return(result);

	}

	/**
	 * Parses processorName and internally sets family, subfamily and revision
	 * values.
	 * 
	 * @param processorName
	 *            the processor name, as returned by toString()
	 */
	public void parse(String processorName) {
		// Resets the whole ID, so the type field becomes 0 (EMU) whatever it held before.
		procID = 0;
		
		if (processorName.startsWith(ICEPick)) {
			setFamily(240);
			// 0x41 is 'A', so "ICEPick_C" gives sub-family 2.
			setSubFamily(processorName.charAt(ICEPick.length()) - 0x41);

		} else if (processorName.startsWith(DRP_SCRIPT)) {
			setFamily(100);
			setSubFamily(Long.parseLong(processorName.substring(DRP_SCRIPT.length()), 10));

		} else if (processorName.startsWith(MSP430)) {
			setFamily(430);

		} else if (processorName.startsWith(ARM)) { 
			setFamily(470);
			// Inverse of toString: "ARM9" gives (9-5)/2 = 2, and a plain "ARM" keeps sub-family 0.
			if (processorName.length() > ARM.length()) {
				long subFamily = Long.parseLong(processorName.substring(ARM.length()), 10);
				setSubFamily((subFamily-5)/2);
			}

		} else if (processorName.startsWith(CORTEX)) { 
			setFamily(470);
			String subFamilyText = processorName.substring(CORTEX.length()).trim();
			if (subFamilyText.startsWith("A")) {
				// Any "Cortex A" name parses to 12, although toString shows sub-families 7-21 as
				// Cortex A.
				setSubFamily(12);
			} else if (subFamilyText.startsWith("R")) {
				setSubFamily(13);
			} else if (subFamilyText.startsWith("M")) {
				setSubFamily(14);
			} else {
				setSubFamily(0);
			}

		} else if (processorName.startsWith(ARP32)) {
			setFamily(700);
			setSubFamily(64);
			
		} else if (processorName.startsWith(TMS)) {
			if (processorName.startsWith(TMS470R)) {
				setFamily(470);
				processorName = processorName.substring(TMS470R.length());
				
			} else if (processorName.startsWith(TMS370P)) {
				setFamily(370);
				processorName = processorName.substring(TMS370P.length());
				
			} else if (processorName.startsWith(TMS320C)) {
				setFamily(320);
				processorName = processorName.substring(TMS320C.length());
				
			} else {
				setFamily(Long.parseLong(processorName.substring(TMS.length(), TMS.length() + 3)));
				processorName = processorName.substring(TMS.length() + 3);
				
			}

			// Upper-casing lets lowercase hex digits and 'x' parse.
			processorName = processorName.toUpperCase();
			
			// Represent 'X' by 'F'
			long revision = Long.parseLong(processorName.replaceAll("X", "F"), 16);
			if (revision <= 0x9F) { /* Hex 0x00 to 0x9F: one sub-family digit, one revision digit */
				setSubFamily(revision >> 4);
				setRevision(revision & 0x0F);
			} else {
				setSubFamily(revision >> 8);
				revision = revision & 0xFF;	
				// 0xFF is stored through the 7-bit mask as 127, which toString prints as "XX".
				if (revision == 0xFF)		// Hex XX
					setRevision(revision);
				else if (revision >= 0xF0) 	// Hex X_, 110-119
					setRevision(110 + revision - 0xF0);
				else
					if ((revision & 0x0F) == 0x0F) 		// Hex _X, 100-109
						setRevision(100 + (revision >> 4));
					else
						setRevision((revision >> 4) * 10 + (revision & 0x0F));
			}
		} 
	}

	public static void main(String[] args) {

		boolean passed = true;

		// Test Fields of known values, parse them, and compare.
		// Result should be identical to the original value.
		long[] family = { 0xF0, 100, 0x1D6, 0x172, 0x140, 0x1AE, 0x2BC };
		long[] subFamily = { 1, 2, 3, 4, 5, 7, 9, 10, 11, 21, 84, 85, 86, 98, 100, 39, 36, 96, 80, 82, 111, 95, 47 };
		long[] revision = { 0, 1, 2, 9, 10, 11, 99, 100, 101, 109, 110, 111, 119, 120, 121, 256 };
		
		ProcessorID procID = new ProcessorID();
		
		// Self-test; family values in hex are 240, 100, 470, 370, 320, 430 and 700, and revision
		// 256 masks to 0.
		for (int i = family.length; i-- > 0;) {
			for (int j = subFamily.length; j-- > 0;) {
				for (int k = revision.length; k-- > 0;) {
					procID.setFamily(family[i]);
					procID.setSubFamily(subFamily[j]);
					procID.setRevision(revision[k]);

					/* --- String test --- */
					String name = procID.toString();
					// Names are compared, not IDs, because some sub-families (0x56, 0x29, Cortex)
					// do not parse back to the same value.
					procID.parse(name);
					String nameAgain = procID.toString();
					if (name.compareTo(nameAgain) != 0) {
						System.out.print("Test Case Failed: family=");
						System.out.print(Long.toString(family[i]));
						System.out.print(", subFamily=");
						System.out.print(Long.toHexString(subFamily[j]));
						System.out.print(", revision=");
						System.out.print(Long.toString(revision[k]));
						System.out.print(" should be ");
						System.out.print(name);
						System.out.print(" but was ");
						System.out.println(nameAgain);
						passed = false;
					}

					/* --- Test Terse String --- */
					String familyGroup = procID.toStringProjectType();
					// An empty expectation skips the check for families not listed below.
					String shouldBe = "";
					if (family[i] == 470) {
						shouldBe = ARM;
					} else if (family[i] == 320 && (subFamily[j] > 0xF)) {
						if (subFamily[j] >= 0x50 && subFamily[j] < 0x5f) {
							if (subFamily[j] != 0x56) {	// C5500
								shouldBe = "C" + Long.toHexString(subFamily[j]) + "00";
							} else {
								shouldBe = "C5500";
							}
						} else
							shouldBe = "C" + (subFamily[j] >>> 4) + "000";
					} else if (family[i] == 430) {
						shouldBe = MSP430;
					} else if (family[i] == 240) {
						shouldBe = "ICEPick";
					} else if (family[i] == 100) {
						shouldBe = "DRP_SCRIPT";
					}

					if (shouldBe.length() > 0 && shouldBe.compareTo(familyGroup) != 0) {
						System.out.print("Test Case Failed: family=");
						System.out.print(Long.toString(family[i]));
						System.out.print(", subFamily=");
						System.out.print(Long.toHexString(subFamily[j]));
						System.out.print(", revision=");
						System.out.print(Long.toString(revision[k]));
						System.out.print(" family group should be ");
						System.out.print(shouldBe);
						System.out.print(" but was ");
						System.out.println(familyGroup);
						passed = false;
					}
				}
			}
		}

		if (passed)
			System.out.println("Test Cases Passed");
	}
}
