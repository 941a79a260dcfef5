package com.adventnet.ncm.importusers;

public class DomainUserGroupDetails {
}
