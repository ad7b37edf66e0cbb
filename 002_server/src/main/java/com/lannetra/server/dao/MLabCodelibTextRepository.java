/*
 * Looks up code library texts by name inside one folder and counts same-named texts there other
 * than a given id.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.MLabCodelibFile;
import com.lannetra.server.entity.MLabCodelibText;

public interface MLabCodelibTextRepository extends BaseRepository<MLabCodelibText, Long> {

    MLabCodelibText findByNameAndMlabCodelibFileAndDeleted(String name, MLabCodelibFile mlabCodelibFile, Integer deleted);

    Integer countByNameAndMlabCodelibFileAndDeletedAndIdNot(String name, MLabCodelibFile mlabCodelibFile, Integer deleted, Long id);
}
