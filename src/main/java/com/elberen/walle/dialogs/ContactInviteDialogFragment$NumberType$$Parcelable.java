/*
 * Wraps a ContactInviteDialogFragment.NumberType so it can travel in a Parcel. It writes a
 * presence flag and then the four strings, and reads them back in the same order to rebuild the
 * value. Parcels.wrap and unwrap in the dialog depend on this class, and CREATOR lets Android
 * rebuild the wrapper from a Parcel.
 */
package com.elberen.walle.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class ContactInviteDialogFragment$NumberType$$Parcelable implements Parcelable, ParcelWrapper<ContactInviteDialogFragment.NumberType> {

 private ContactInviteDialogFragment.NumberType numberType$$0;

 public ContactInviteDialogFragment$NumberType$$Parcelable(Parcel parcel$$2) {
  // Reads the presence flag first: -1 means a null value was written, and any other int means the
  // four strings follow.
  numberType$$0 = parcel$$2.readInt() == -1 ? null : readNumberType(parcel$$2);
 }

 public ContactInviteDialogFragment$NumberType$$Parcelable(ContactInviteDialogFragment.NumberType numberType$$2) {
  numberType$$0 = numberType$$2;
 }

 @Override
 public void writeToParcel(Parcel parcel$$0, int flags) {
  if(numberType$$0 == null) {
   parcel$$0.writeInt(-1);
  } else {
   parcel$$0.writeInt(1);
   writeNumberType(numberType$$0, parcel$$0, flags);
  }
 }

 private ContactInviteDialogFragment.NumberType readNumberType(Parcel parcel$$3) {
  ContactInviteDialogFragment.NumberType numberType$$1 = null;
  String string$$11 = parcel$$3.readString();
  // Strings come back in the order writeNumberType wrote them: number, type, contact id, lookup
  // key. This matches the NumberType constructor's parameter order, so reordering either side
  // would silently swap fields.
  String string$$13 = parcel$$3.readString();
  String string$$15 = parcel$$3.readString();
  String string$$17 = parcel$$3.readString();
  numberType$$1 = new ContactInviteDialogFragment.NumberType(string$$11, string$$13, string$$15, string$$17);
  return numberType$$1;
 }

 private void writeNumberType(ContactInviteDialogFragment.NumberType vValue$$0, Parcel parcel$$1, int flags$$0) {
  parcel$$1.writeString(vValue$$0.getNumber());
  parcel$$1.writeString(vValue$$0.getType());
  parcel$$1.writeString(vValue$$0.getContactId());
  parcel$$1.writeString(vValue$$0.getLookupKey());
 }

 @Override
 public int describeContents() {
  return 0;
 }

 @Override
 public ContactInviteDialogFragment.NumberType getParcel() {
  return numberType$$0;
 }

 /**
  * Android needs this static field to create the wrapper; createFromParcel hands the work to the
  * Parcel constructor above.
  */
 public static final Creator$$10 CREATOR = new Creator$$10();

 public static final class Creator$$10 implements Parcelable.Creator<ContactInviteDialogFragment$NumberType$$Parcelable> {
  @Override
  public ContactInviteDialogFragment$NumberType$$Parcelable createFromParcel(Parcel parcel$$4) {
   return new ContactInviteDialogFragment$NumberType$$Parcelable(parcel$$4);
  }

  @Override
  public ContactInviteDialogFragment$NumberType$$Parcelable[] newArray(int size) {
   return new ContactInviteDialogFragment$NumberType$$Parcelable[size];
  }
 }
}
