/*
 * A friend group that holds its contacts in order: addAddressBook appends one and
 * getAddressBookSize counts them. The list starts empty; getAddressBooks returns the live list, so
 * changes made through it show up here, and setAddressBooks replaces it.
 */
package com.belmenex.addressbook.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A friend group (S_GROUP row) holding its contacts; the list is never null.
 */
public class AddressBookGroup{
	private long id;
	private String name;
	private int dir;	//排序
	private List<AddressBook> addressBooks = new ArrayList<AddressBook>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}

	public List<AddressBook> getAddressBooks() {
		return addressBooks;
	}

	public void setAddressBooks(List<AddressBook> addressBooks) {
		this.addressBooks = addressBooks;
	}

	public void addAddressBook(AddressBook ab) {
		addressBooks.add(ab);
	}

	public int getAddressBookSize() {
		return addressBooks.size();
	}
}
